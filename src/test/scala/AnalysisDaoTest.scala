/*
 * Exercises AnalysisDao on the test database: how insert and create number analyses per station
 * table, how reads filter by station, sample and parameter, and how the latest result per
 * parameter is chosen.
 */
import anorm.SqlParser._
import dao.itf.AnalysisDao
import domain.input.AnalysisInput
import fr.aquasys.daeau.quality.model.Qualitometer
import model.Analysis
import org.junit.Assert._
import org.junit.Test

class AnalysisDaoTest {
  /**
   * JUnit makes a new instance for each test method, so every test gets its own reset before it
   * runs.
   */
  private val dao = TestDatabase.reset().getInstance(classOf[AnalysisDao])

  /**
   * Passes id 0, since the first test shows insert assigning ids itself.
   */
  private def analysis(sample: Double, parameter: String, result: Double = 1, station: Double = 1) =
    Analysis(0, sample, station, parameter = Some(parameter), result = Some(result))

  /**
   * Bss01, BSS01 and bss01 reach one table; ids follow its max, so the second call gets 3, and the
   * empty Seq adds nothing.
   */
  @Test def insertContinuesIdsFromTheMaxInOneTableWhateverTheCase(): Unit = {
    dao.insert("Bss01", Seq(analysis(1, "1340"), analysis(1, "1301")))
    dao.insert("BSS01", Seq(analysis(2, "1302")))
    dao.insert("BSS01", Seq())
    val read = dao.getByStation("bss01")
    assertEquals(Seq(1.0, 2.0, 3.0), read.map(_.id))
    assertEquals(Seq(1.0, 1.0, 2.0), read.map(_.prelevementId))
    assertEquals(Seq("1340", "1301", "1302"), read.flatMap(_.parameter))
  }

  /**
   * Each create returns 1 and takes the max id plus one, so the copy gets id 2; volumefiltre is
   * read with raw SQL because Analysis has no field for it.
   */
  @Test def createAddsOneAnalysisAfterTheMax(): Unit = {
    val input = AnalysisInput(parameter = Some("1340"), result = Some(2.5), filteredVolume = Some(3))
    assertEquals(1, dao.create("BSS01", 1, 7, input))
    assertEquals(1, dao.create("BSS01", 1, 7, input.copy(parameter = Some("1301"))))
    assertEquals(Seq(1.0, 2.0), dao.getByStation("BSS01", 7).map(_.id))
    assertEquals(Some("1301"), dao.get("BSS01", 2, 7).flatMap(_.parameter))
    assertEquals(Seq(Some(3.0)), TestDatabase.query("select volumefiltre from analyses_bss01 where numanalyse=1", get[Option[Double]]("volumefiltre").*))
  }

  /**
   * get("BSS01", 3, 2) finds analysis 3 in sample 2, while sample 1 gives None; getAll skips
   * NOTABLE, which reads as empty, and keeps the station order.
   */
  @Test def readsAnalysesByStationSampleAndParameter(): Unit = {
    dao.insert("BSS01", Seq(analysis(1, "1340", 10), analysis(2, "1340", 20), analysis(2, "1301", 30)))
    dao.insert("BSS02", Seq(analysis(3, "1340", 40, 2)))
    assertEquals(Seq(10.0, 20.0, 30.0, 40.0), dao.getAll(Seq("BSS01", "NOTABLE", "BSS02")).flatMap(_.result))
    assertEquals(Seq(20.0, 30.0), dao.getByStation("BSS01", 2).flatMap(_.result))
    assertEquals(Some(30.0), dao.get("BSS01", 3, 2).flatMap(_.result))
    assertEquals(None, dao.get("BSS01", 3, 1))
    assertEquals(Some(20.0), dao.getAnalysis(2, "1340", "BSS01").flatMap(_.result))
    assertEquals(Seq(), dao.getByStation("NOTABLE"))
  }

  @Test def getStationByParametersKeepsOnlyStationsWithAMatchingParameter(): Unit = {
    dao.insert("BSS01", Seq(analysis(1, "1340")))
    dao.insert("BSS02", Seq(analysis(2, "1301", station = 2)))
    dao.insert("BSS03", Seq(analysis(3, "1302", station = 3)))
    val stations = Seq(Qualitometer(1, "BSS01"), Qualitometer(2, "BSS02"), Qualitometer(3, "BSS03"), Qualitometer(4, "BSS04"))
    assertEquals(Set(1.0, 2.0), dao.getStationByParameters(stations, Seq("1340", "1301")).toSet)
    assertEquals(Seq(), dao.getStationByParameters(stations, Seq("9999")))
  }

  /**
   * Sample 2 starts after sample 1, so 1340 takes 20 over 10, and 1301, only in sample 1, keeps
   * 11; results come in the order of the parameter list.
   */
  @Test def getIndicatorResultsGivesTheLatestResultPerParameter(): Unit = {
    TestDatabase.sql("""insert into prelevements(numprelevement, codequalitometre, datedebut) values
      (1, 1, '2024-01-10'), (2, 1, '2024-02-10')""")
    dao.insert("BSS01", Seq(analysis(1, "1340", 10), analysis(1, "1301", 11), analysis(2, "1340", 20)))
    val results = dao.getIndicatorResults(1, "BSS01", Seq(1340, 1301))
    assertEquals(Seq(("1340", 20.0), ("1301", 11.0)), results.map(r => (r.parameter.get, r.result.get)))
  }
}
