/*
 * Copies the main-sample fields of an operation (producer reference, laboratory code, number and
 * reference, fraction) onto its prelevements rows through Anorm.
 */
package dao

import java.sql.Connection
import javax.inject.Inject

import anorm._
import dao.itf.SampleDao
import domain.output.OperationWithSample
import play.api.db.Database

class AnormSampleDao @Inject()(database : Database) extends SampleDao {

  /**
   * Writes the sample values the operation carries onto its prelevements row(s) and returns the
   * rows updated.
   */
  override def updateWithOperationWithConnection(operation : OperationWithSample)(implicit c : Connection): Int =
    // Each ${} becomes a bound JDBC parameter, so a None writes NULL; every sample row of that
    // station and operation is updated, and 0 comes back when none matches.
    SQL"""
        UPDATE prelevements SET
            referenceproducteurprincipal = ${operation.producerReference},
            codelaboprincipal = ${operation.laboratoryId},
            numlaboprincipal = ${operation.laboratoryNumber},
            referencelaboprincipal = ${operation.laboratoryReference},
            codefractionprincipal = ${operation.fraction}
        WHERE codequalitometre=${operation.qualitometer} AND codeoperation=${operation.id}
    """.executeUpdate()
}
