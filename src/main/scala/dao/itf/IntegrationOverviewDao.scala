/*
 * Declares the data access behind the conformity overview: stations by id or code, analyses of the
 * operations a job integrated, earlier results for comparison, thresholds of one type, and writing
 * analysis status and qualification back.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormIntegrationOverviewDao
import domain.ThresholdFormatConformity
import domain.input.ConformityFilter
import fr.aquasys.daeau.quality.domain.input.AnalyseConformityInput
import fr.aquasys.daeau.quality.model.{AnalyseConformity, StationConformity}
import model.AnalyseResult
import org.joda.time.DateTime

/**
 * Guice uses AnormIntegrationOverviewDao unless a module binds this trait explicitly.
 */
@ImplementedBy(classOf[AnormIntegrationOverviewDao])
trait IntegrationOverviewDao {
	def getStations(stations: Seq[Int]): Seq[StationConformity]
	def getStationsByCode(stations: Seq[String]): Seq[StationConformity]
	/**
	 * code selects the station's analyses table, as BSS01 reads analyses_bss01 in the tests.
	 */
	def getAnalysis(code: String, id: Double, filter: ConformityFilter) : Seq[AnalyseConformity]
	def getPreviousAnalysis(code: String, id: Double, date: DateTime) : Seq[AnalyseResult]
	def getThreshold(id: Int): Seq[ThresholdFormatConformity]
	def updateAnalysis(analysis: Seq[AnalyseConformityInput]) : Int
	def getAnalysisConformityByDate(id: Double, code: String, startDate: DateTime, endDate: DateTime) : Seq[AnalyseConformity]
}
