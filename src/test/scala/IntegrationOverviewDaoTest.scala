/*
 * Checks IntegrationOverviewDao on seeded data: station 1 has operations 1 to 3, the first two
 * integrated by job import and the third by job other, each with one sample holding analyses 1 to
 * 3, 4 and 5.
 */
import dao.itf.{AnalysisDao, IntegrationOverviewDao}
import domain.input.ConformityFilter
import fr.aquasys.daeau.quality.domain.input.AnalyseConformityInput
import model.Analysis
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

class IntegrationOverviewDaoTest {
  private val injector = TestDatabase.reset()
  private val dao = injector.getInstance(classOf[IntegrationOverviewDao])

  /** Station 1 (BSS01): operations 1 to 3 integrated by job executions 10 to 12, one sample a day from May 10th, 2024. */
  private def seed(): Unit = {
    TestDatabase.sql("""
      insert into qualitometres values (1, 'BSS01', 'Station 1'), (2, 'BSS02', 'Station 2');
      insert into jobs values (1, 'import'), (2, 'other');
      insert into jobs_execution values (10, 1, '2024-05-10 15:00'), (11, 1, '2024-05-12 08:00'), (12, 2, '2024-05-10 09:00');
      insert into qualitometres_points_operations(codequalitometre, codeoperation, statut, qualification, jobexecutionid)
        values (1, 1, 1, 1, 10), (1, 2, 1, 1, 11), (1, 3, 1, 1, 12);
      insert into prelevements(numprelevement, codequalitometre, codeoperation, datedebut, heuredebut) values
        (1, 1, 1, '2024-05-10', '1899-12-30 10:00'), (2, 1, 2, '2024-05-11 09:00', '1899-12-30 11:00'), (3, 1, 3, '2024-05-12', '1899-12-30 12:00')""")
    // result equals the sample id so each value shows its sample; status and qualification start
    // at 1, as the operations do.
    def analysis(sample: Double, parameter: String) = Analysis(0, sample, 1, parameter = Some(parameter), result = Some(sample),
      status = Some("1"), qualification = Some("1"))
    injector.getInstance(classOf[AnalysisDao]).insert("BSS01",
      Seq(analysis(1, "1340"), analysis(1, "1301"), analysis(1, "1302"), analysis(2, "1340"), analysis(3, "1340")))
  }

  /**
   * day(12, 0) is the midnight that starts day 12; other days default to noon.
   */
  private def day(d: Int, hour: Int = 12) = new DateTime(2024, 5, d, hour, 0)

  @Test def getStationsByIdAndByCode(): Unit = {
    seed()
    assertEquals(Seq(Some("Station 1"), Some("Station 2")), dao.getStations(Seq(1, 2)).sortBy(_.id).map(_.name))
    assertEquals(Seq(1.0, 2.0), dao.getStationsByCode(Seq("BSS01", "BSS02")).map(_.id).sorted)
  }

  /**
   * Execution 10 ran at 15:00 on day 10, after the noon end, yet counts, so whole days are
   * compared; ending at day 12 midnight adds execution 11 at 08:00, hence analysis 4. Analysis 5
   * comes from job other and never appears.
   */
  @Test def getAnalysisOfOperationsIntegratedByTheJobOnTheWholeDays(): Unit = {
    seed()
    assertEquals(Seq(1.0, 2.0, 3.0), dao.getAnalysis("BSS01", 1, ConformityFilter("import", day(10), day(10))).map(_.id).sorted)
    assertEquals(Seq(1.0, 2.0, 3.0, 4.0), dao.getAnalysis("BSS01", 1, ConformityFilter("import", day(10), day(12, 0))).map(_.id).sorted)
    assertEquals(Seq(), dao.getAnalysis("BSS02", 2, ConformityFilter("import", day(10), day(12))))
  }

  @Test def getAnalysisConformityByDateOnTheWholeDaysOfTheSample(): Unit = {
    seed()
    // Sample 2 at 09:00 on day 11 passes a 06:00 end only by whole days; sample 3 on day 12 is
    // out.
    assertEquals(Seq(1.0, 1.0, 1.0, 2.0), dao.getAnalysisConformityByDate(1, "BSS01", day(10), day(11, 6)).map(_.sampleId).sorted)
  }

  @Test def getPreviousAnalysisBeforeTheDate(): Unit = {
    seed()
    // Sample 3 on day 12 is not before the date, so only the three results of sample 1 and the 2.0
    // of sample 2 remain.
    assertEquals(Seq(("1301", 1.0), ("1302", 1.0), ("1340", 1.0), ("1340", 2.0)),
      dao.getPreviousAnalysis("BSS01", 1, day(12, 0)).map(a => (a.parameter, a.result.get)).sorted)
  }

  @Test def getThresholdOfOneType(): Unit = {
    // Only type 1 thresholds come back; this test needs no seed.
    TestDatabase.sql("insert into analyses_seuils values (1, '1340', 10), (1, '1301', 5), (2, '1340', 50)")
    assertEquals(Seq("1301", "1340"), dao.getThreshold(1).map(_.parameterCode).sorted)
  }

  @Test def updateAnalysisSetsTheOperationToTheMostFrequentValuesOnlyWhenTheyChange(): Unit = {
    seed()
    // Sets analyses 1 and 2 of sample 1 to status 2 and qualification 3; analysis 3 keeps 1.
    val inputs = Seq(1.0, 2.0).map(id => AnalyseConformityInput("BSS01", 1, 1, id, Some("2"), Some("3")))
    // Two analyses plus operation 1, now (2, 3) as the values held by two of its three analyses.
    assertEquals(2 + 1, dao.updateAnalysis(inputs))
    assertEquals(Seq(Some("2"), Some("2"), Some("1")), TestDatabase.query(
      "select statutmesure from analyses_bss01 where numprelevement=1 order by numanalyse", anorm.SqlParser.scalar[String].?.*))
    assertEquals(Seq((2.0, 3.0), (1.0, 1.0)), TestDatabase.query(
      "select statut, qualification from qualitometres_points_operations order by codeoperation limit 2",
      model.StatusQualification.parser.*).map(s => (s.status.get, s.qualification.get)))
    // Same inputs again: the analyses are rewritten, but operation 1 already holds (2, 3), so it
    // is not counted.
    assertEquals(2, dao.updateAnalysis(inputs))
    // Statuses 2, 3, 1 and qualifications 3, 2, 1 tie: the lowest value is taken.
    assertEquals(1 + 1, dao.updateAnalysis(Seq(AnalyseConformityInput("BSS01", 1, 1, 2, Some("3"), Some("2")))))
    assertEquals(Seq((1.0, 1.0)), TestDatabase.query(
      "select statut, qualification from qualitometres_points_operations where codeoperation=1",
      model.StatusQualification.parser.*).map(s => (s.status.get, s.qualification.get)))
  }
}
