/*
 * Declares the data-access contract for operations tied to qualitometers, which Guice binds to the
 * Anorm implementation by default. Several lookups are overloaded, with one form giving an Option
 * and the other a Seq.
 */
package dao.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import dao.AnormOperationDao
import domain.input.OperationValidationInput
import domain.output.OperationWithSample
import model.{Operation, OperationAnalysis, OperationSieau}
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormOperationDao])
trait OperationDao {
	def find(idOperation : Int, idStation : Double) : Option[OperationSieau]
	def getAll(stationsId : Seq[Double]) : Seq[Operation]
	def find(idQualito : Double) : Seq[OperationSieau]
	def insert(operation: Operation) : Option[Double]
	/**
	 * The column is named by a string and the value is typed Any, so neither is checked at compile
	 * time; with no result type, this returns Unit.
	 */
	def update(field: String, value: Any, id : Double, qualitometer : Double)
	def getOperation(qualitometer : Int, operationId : Double) : Option[OperationSieau]
	def createOperation(operation : OperationSieau, user : String) : (Double, Int)
	def updateOperation (operation: OperationWithSample, user : String): Int
	def deleteOperation (qualitometer : Int, operationId : Double): Int
	def getCampaignOperation  (campaignId: Double, user: String): Seq[OperationAnalysis]
	/**
	 * Matches an exact start date and yields at most one operation, unlike the overload below.
	 */
	def findByDate(start: DateTime, hour: Option[DateTime], producer : Double, support : Double, qualitometerId : Double) : Option[Operation]
	/**
	 * Both dates are Options here, and the result is a Seq rather than a single match.
	 */
	def findByDate(start : Option[DateTime], end: Option[DateTime], qualitometerId : Double) : Seq[Operation]
	def getLastOperation(bssCode: String) : Option[Operation]
	def applyOperationsValidation(inputs : Seq[OperationValidationInput]) : Int
	/**
	 * The implicit Connection lets this run on the caller's connection, together with its other
	 * writes.
	 */
	def setUpdateDateAndLogin(qualitometer : Double, operationId : Double, user : String) (implicit c : Connection) : Int
	def getAllOperationWithSampleFromQualitometerId(qualitometerId: Double) :  Seq[OperationWithSample]
}
