/*
 * Joins an operation row and the main-sample columns of its prelevements row into one flat value.
 * The parser runs OperationSieau.parser on the operation columns, reads the five sample columns
 * after it and copies everything into this class, so a query using it must return both sets of
 * columns under these names. AnormSampleDao writes the same five fields back to prelevements,
 * keyed by qualitometer and id. Unlike Operation, dateStart stays optional here.
 */
package domain.output

import anorm.SqlParser._
import anorm._
import model.OperationSieau
import org.joda.time.DateTime

/**
 * An operation with the main values of its sample (the prelevements row of the same operation).
 */
case class OperationWithSample(id: Double,
                               qualitometer: Double,
                               dateStart: Option[DateTime],
                               hourStart: Option[DateTime],
                               dateEnd: Option[DateTime],
                               hourEnd: Option[DateTime],
                               length: Option[Double],
                               averageWidth: Option[Double],
                               interpretation: Option[String],
                               qualification: Option[Double],
                               status: Option[Double],
                               comment: Option[String],
                               principalConservationMode: Option[Double],
                               secondConservationMode: Option[Double],
                               wetArea: Option[Double],
                               particularSituation: Option[String],
                               point: Option[Double],
                               determiner: Option[Double],
                               producer: Option[Double],
                               sampler: Option[Double],
                               support: Option[Double],
                               biologicalProtocol: Option[Double],
                               speed: Option[Double],
                               shady: Option[String],
                               continue: Option[String],
                               resultComment: Option[String],
                               microSampling: Option[String],
                               seasonality: Option[String],
                               localization: Option[String],
                               producerContact: Option[Double],
                               samplerContact: Option[Double],
                               determinerContact: Option[Double],
                               analysisMethod: Option[String],
                               accreditation: Option[String],
                               bankingAuthorization: Option[String],
                               campaignCode: Option[Double],
                               updateDate: Option[DateTime],
                               updateLogin: Option[String],
                               producerReference: Option[String],
                               laboratoryId: Option[Double],
                               laboratoryNumber: Option[String],
                               laboratoryReference: Option[String],
                               fraction: Option[String])

object OperationWithSample {
  val parser: RowParser[OperationWithSample] = {
    // Reusing OperationSieau.parser keeps the operation column list in one place; a change there
    // changes what this parser needs from the query too.
    OperationSieau.parser ~ get[Option[String]]("referenceproducteurprincipal") ~ get[Option[Double]]("codelaboprincipal") ~
      get[Option[String]]("numlaboprincipal") ~ get[Option[String]]("referencelaboprincipal") ~
      get[Option[String]]("codefractionprincipal") map {
      // o is the parsed OperationSieau; its 38 fields are copied in order, then the five sample
      // values are appended.
      case o ~ producerReference ~ laboratoryId ~ laboratoryNumber ~ laboratoryReference ~ fraction =>
        // Arguments are positional: a field added to OperationSieau or here needs its argument at
        // the same place, and because many neighbours share Option[Double] or Option[String], a
        // misplaced one still compiles and fills the wrong field.
        OperationWithSample(o.id, o.qualitometer, o.dateStart, o.hourStart, o.dateEnd, o.hourEnd, o.length, o.averageWidth,
          o.interpretation, o.qualification, o.status, o.comment, o.principalConservationMode, o.secondConservationMode,
          o.wetArea, o.particularSituation, o.point, o.determiner, o.producer, o.sampler, o.support, o.biologicalProtocol,
          o.speed, o.shady, o.continue, o.resultComment, o.microSampling, o.seasonality, o.localization, o.producerContact,
          o.samplerContact, o.determinerContact, o.analysisMethod, o.accreditation, o.bankingAuthorization, o.campaignCode,
          o.updateDate, o.updateLogin, producerReference, laboratoryId, laboratoryNumber, laboratoryReference, fraction)
    }
  }
}
