package dao.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import dao.AnormSampleDao
import domain.output.OperationWithSample

/**
 * Guice uses AnormSampleDao unless a module binds this trait explicitly.
 */
@ImplementedBy(classOf[AnormSampleDao])
trait SampleDao {
	/**
	 * Runs on the caller's Connection, so it can share that caller's transaction.
	 */
	def updateWithOperationWithConnection(operation : OperationWithSample) (implicit c: Connection): Int
}
