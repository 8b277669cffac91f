/*
 * Declares the data-access contract for analysis records, which Guice binds to the Anorm
 * implementation unless another binding overrides it. Lookups return Seq or Option, so a missing
 * record comes back as None or an empty Seq.
 */
package dao.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import dao.AnormAnalysisDao
import domain.input.AnalysisInput
import domain.output.{IndicatorResultOutput, OperationWithSample}
import fr.aquasys.daeau.quality.model.Qualitometer
import model.Analysis

@ImplementedBy(classOf[AnormAnalysisDao])
trait AnalysisDao {
	/**
	 * Declared with no result type, so implementations return Unit and callers get no count of
	 * inserted rows.
	 */
	def insert(code:String, analysisSeq : Seq[Analysis])
	def create(stationCode : String, qualitometerId : Double, sampleId : Double, analysis: AnalysisInput) : Int

	protected def createTableIfNotPresent (code : String)
	def getAll (stationsBss : Seq[String]) : Seq[Analysis]
	def getByStation (stationsBss : String): Seq[Analysis]
	def getByStation (stationsBss : String, sampleId : Double): Seq[Analysis]
	def get (stationsBss : String, analysisId : Double, sampleId : Double) : Option[Analysis]
	def getStationByParameters(qualitometers: Seq[Qualitometer], codes: Seq[String]) : Seq[Double]
	def getAnalysis(sampleId : Double, parameterCode : String, stationsBss : String) : Option[Analysis]
	def getIndicatorResults(id : Int, code : String, parameters : Seq[Int]) : Seq[IndicatorResultOutput]
	/**
	 * The implicit Connection lets this update run on a connection the caller already holds,
	 * alongside its other writes.
	 */
	def updateWithOperationWC(operation : OperationWithSample) (implicit c: Connection): Int
}
