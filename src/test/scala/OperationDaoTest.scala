/*
 * Tests the operation DAO against a real database that is emptied and reloaded for each test. Most
 * tests call seed first: station 1 (BSS01) has operations 1 to 3 and station 2 has operation 1.
 * Analyses are added through the AnalysisDao under the station's BSS code. The tests trace which
 * rows each DAO call reads, writes or deletes, and the row counts the calls return.
 */
import anorm.SqlParser._
import dao.itf.{AnalysisDao, OperationDao}
import domain.input.OperationValidationInput
import model.{Analysis, Operation, OperationSieau}
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

class OperationDaoTest {
  /**
   * JUnit builds a new instance for each test method, so this reset runs once before every test,
   * and no rows carry over from one test to another.
   */
  private val injector = TestDatabase.reset()
  private val dao = injector.getInstance(classOf[OperationDao])
  private val analysisDao = injector.getInstance(classOf[AnalysisDao])

  /** Operations 1 to 3 at station 1 (BSS01) and 1 at station 2; samples 1 (labo 9) and 2 for operations 1 and 2. */
  private def seed(): Unit = TestDatabase.sql("""
    insert into qualitometres values (1, 'BSS01', 'Station 1'), (2, 'BSS02', 'Station 2');
    insert into qualitometres_points_operations(codequalitometre, codeoperation, datedebut, statut, codeproducteur, codecampagne)
      values (1, 1, '2024-01-10', 1, 5, 1), (1, 2, '2024-02-10', 1, 5, 1), (1, 3, '2024-03-10', 1, 5, null), (2, 1, '2024-01-10', 1, 5, null);
    insert into prelevements(numprelevement, codequalitometre, codeoperation, codelaboprincipal) values (1, 1, 1, 9), (2, 1, 2, null)""")

  /**
   * Reads the single text column of every row that select returns.
   */
  private def strings(select: String) = TestDatabase.query(select, scalar[String].*)

  @Test def readsOperationsByStationAndId(): Unit = {
    seed()
    // find takes the operation id first and the station second, so this is operation 2 of station
    // 1, and there is no operation 4.
    assertEquals(Some(2.0), dao.find(2, 1.0).map(_.id))
    assertEquals(None, dao.find(4, 1.0))
    assertEquals(Seq(1.0, 2.0, 3.0), dao.find(1.0).map(_.id).sorted)
    assertEquals(Some(Some(1.0)), dao.getOperation(1, 1).map(_.campaignCode))
    // Station 1 has 3 operations and station 2 has 1, which gives 4.
    assertEquals(4, dao.getAll(Seq(1.0, 2.0)).size)
  }

  @Test def insertRefusesTheSameOperationTwice(): Unit = {
    val operation = Operation(0, 1, new DateTime(2024, 4, 1, 0, 0), hourStart = Some(new DateTime(1899, 12, 30, 10, 0)),
      producer = Some(5), support = Some(12), comment = Some("c"))
    assertEquals(Some(1.0), dao.insert(operation))
    // Inserting the same values again gives None and adds nothing, but changing only support makes
    // a new row with id 2.
    assertEquals(None, dao.insert(operation))
    assertEquals(Some(2.0), dao.insert(operation.copy(support = Some(13))))
    assertEquals(Seq(Some("c"), Some("c")), dao.find(1.0).map(_.comment))
  }

  @Test def updateSetsOneFieldAndRefusesANameThatIsNoIdentifier(): Unit = {
    seed()
    dao.update("commentaires", "checked", 1, 1)
    dao.update("datefin", new DateTime(2024, 2, 11, 0, 0), 1, 1)
    assertEquals(Some(Some("checked")), dao.find(1, 1.0).map(_.comment))
    // Operation 1 of station 2 keeps a null comment, so the update reaches only one operation.
    assertEquals(Some(None), dao.find(1, 2.0).map(_.comment))
    assertEquals(Some(Some(new DateTime(2024, 2, 11, 0, 0))), dao.find(1, 1.0).map(_.dateEnd))
    // A column name that is not a plain identifier is rejected before any SQL runs, so the status
    // stays 1.
    try { dao.update("statut=0 --", 1, 1, 1); fail() } catch { case _: IllegalArgumentException => }
    assertEquals(Some(Some(1.0)), dao.find(1, 1.0).map(_.status))
  }

  @Test def createOperationAddsTheOperationAndItsFirstSample(): Unit = {
    val operation = OperationSieau(0, 1, dateStart = Some(new DateTime(2024, 4, 1, 0, 0)), producer = Some(5))
    // The database starts empty, so ids count up from 1, and each call also adds one sample, as
    // the query below shows.
    assertEquals((1.0, 2), dao.createOperation(operation, "alice"))
    assertEquals((2.0, 2), dao.createOperation(operation, "alice"))
    assertEquals(Seq(Some("alice"), Some("alice")), dao.find(1.0).map(_.updateLogin))
    assertEquals(Seq(1.0, 2.0), TestDatabase.query("select codeoperation from prelevements order by numprelevement", scalar[Double].*))
  }

  @Test def updateOperationWritesOperationSampleAndOnlyTheChangedAnalysisFields(): Unit = {
    seed()
    analysisDao.insert("BSS01", Seq(Analysis(0, 1, 1, producer = Some(5), labo = Some(9), status = Some("9")), Analysis(0, 2, 1)))
    val operation = dao.getAllOperationWithSampleFromQualitometerId(1).find(_.id == 1).get
    // The analysis on sample 2 belongs to operation 2 and stays all empty. The analysis on sample
    // 1 takes the new producer 6 and keeps labo 9 and status "9".
    assertEquals(3, dao.updateOperation(operation.copy(comment = Some("new"), producer = Some(6), laboratoryNumber = Some("L1")), "bob"))
    assertEquals(Seq((Some(6.0), Some(9.0), Some("9")), (None, None, None)),
      analysisDao.getByStation("BSS01").sortBy(_.id).map(a => (a.producer, a.labo, a.status)))
    assertEquals(Some((Some("new"), Some("bob"))), dao.find(1, 1.0).map(o => (o.comment, o.updateLogin)))
    assertEquals(Seq("L1"), strings("select numlaboprincipal from prelevements where numprelevement=1"))
  }

  @Test def deleteOperationRemovesDependentRowsSamplesAndAnalyses(): Unit = {
    seed()
    // These tables are optional for deleteOperation, as the test after this one shows. The rows
    // for operation 2 here (sample 2, its analysis and the liste_1 row with 2) must survive.
    TestDatabase.sql("""insert into qualitometres_operations_liste values (1, 1); insert into qualitometres_points_operations_env values (1, 1), (1, 2);
      create table qualitometres_liste_1 (codeoperation double precision); insert into qualitometres_liste_1 values (1), (2);
      insert into prelevements(numprelevement, codequalitometre, codeoperation) values (3, 1, 1)""")
    analysisDao.insert("BSS01", Seq(Analysis(0, 1, 1), Analysis(0, 3, 1), Analysis(0, 2, 1)))
    assertEquals(8, dao.deleteOperation(1, 1))
    assertEquals(Seq(2.0, 3.0), dao.find(1.0).map(_.id).sorted)
    assertEquals(Seq(2.0), analysisDao.getByStation("BSS01").map(_.prelevementId))
    assertEquals(Seq(2.0), TestDatabase.query("select numprelevement from prelevements", scalar[Double].*))
  }

  @Test def deleteOperationWithoutListOrAnalysesTableStillDeletes(): Unit = {
    seed()
    // With only seed rows, the 2 rows removed are operation 1 of station 1 and its sample 1.
    assertEquals(2, dao.deleteOperation(1, 1))
    assertEquals(None, dao.find(1, 1.0))
    assertEquals(Seq(2.0), TestDatabase.query("select numprelevement from prelevements", scalar[Double].*))
  }

  @Test def findByDateKeepsBothBoundsAndOpenEnds(): Unit = {
    seed()
    // Only station 1 is searched, so operation 1 of station 2 never adds a second 1.0.
    def ids(start: Option[DateTime], end: Option[DateTime]) = dao.findByDate(start, end, 1).map(_.id).sorted
    val (february, march) = (Some(new DateTime(2024, 2, 10, 0, 0)), Some(new DateTime(2024, 3, 10, 0, 0)))
    // Both bounds are inclusive: the operations dated exactly 10 February and 10 March are both
    // returned.
    assertEquals(Seq(2.0, 3.0), ids(february, march))
    assertEquals(Seq(1.0, 2.0), ids(None, february))
    assertEquals(Seq(2.0, 3.0), ids(february, None))
  }

  @Test def getLastOperationOfTheStationOfAnAnalysesTable(): Unit = {
    seed()
    analysisDao.insert("BSS01", Seq(Analysis(0, 1, 1)))
    // Operation 3 has the latest start date. BSS02 gives None even though it has operation 1,
    // because no analysis was ever inserted for it.
    assertEquals(Some(3.0), dao.getLastOperation("BSS01").map(_.id))
    assertEquals(None, dao.getLastOperation("BSS02"))
  }

  @Test def applyOperationsValidationSetsOperationsSamplesAndAnalysesEvenWithoutAnalysesTable(): Unit = {
    seed()
    analysisDao.insert("BSS01", Seq(Analysis(0, 1, 1), Analysis(0, 1, 1), Analysis(0, 2, 1)))
    val inputs = Seq(OperationValidationInput(1, 1, "BSS01", labo = Some(8), status = Some(2), qualification = Some(3), support = Some(12), campaign = Some(4)),
      OperationValidationInput(1, 2, "BSS01", producer = Some(7)),
      OperationValidationInput(2, 1, "BSS02", status = Some(2)))
    // The first input writes operation 1, sample 1 and its 2 analyses, which is 4 rows. The second
    // writes operation 2, sample 2 and 1 analysis, which is 3. The third writes only operation 1
    // of station 2, which has no sample or analyses.
    assertEquals(4 + 3 + 1, dao.applyOperationsValidation(inputs))
    assertEquals(Seq((Some("12"), Some("2"), Some("3"), Some(8.0), None), (Some("12"), Some("2"), Some("3"), Some(8.0), None), (None, None, None, None, Some(7.0))),
      analysisDao.getByStation("BSS01").sortBy(_.id).map(a => (a.support, a.status, a.qualification, a.labo, a.producer)))
    // The numeric support 12 is stored as the text "12" in the sample's principal support column.
    assertEquals(Seq("12"), strings("select codesupportprincipal from prelevements where numprelevement=1"))
    assertEquals(Some((Some(2.0), Some(12.0), Some(4.0))), dao.find(1, 1.0).map(o => (o.status, o.support, o.campaignCode)))
    assertEquals(Some(Some(2.0)), dao.find(1, 2.0).map(_.status))
  }

  @Test def setUpdateDateAndLoginRunsOnTheCallersConnection(): Unit = {
    seed()
    // The method takes the caller's connection, so its update is part of that transaction and
    // returns 1 for the single row.
    assertEquals(1, TestDatabase.database.withTransaction(c => dao.setUpdateDateAndLogin(1, 2, "carol")(c)))
    assertEquals(Some(Some("carol")), dao.find(2, 1.0).map(_.updateLogin))
  }

  @Test def getAllOperationWithSampleFromQualitometerIdKeepsOperationsWithoutSample(): Unit = {
    seed()
    val operations = dao.getAllOperationWithSampleFromQualitometerId(1).sortBy(_.id)
    assertEquals(Seq(1.0, 2.0, 3.0), operations.map(_.id))
    // Operation 3 has no sample and is still returned, with no laboratory. Operation 2's sample
    // has a null laboratory.
    assertEquals(Seq(Some(9.0), None, None), operations.map(_.laboratoryId))
  }

  @Test def getCampaignOperationOnlyForAdminUpdaterOrIntervenantWithTheCampaignParameters(): Unit = {
    seed()
    TestDatabase.sql("""insert into campagnes values (1, '12', 'upd'); insert into campagnes_sites values (1, 1);
      insert into campagnes_parametres values (1, '1340'), (1, '1301');
      insert into utilisateurs values ('adm', '1', 1), ('upd', '0', 2), ('int', '0', 12), ('other', '0', 13)""")
    analysisDao.insert("BSS01", Seq(Analysis(0, 1, 1, parameter = Some("1340")), Analysis(0, 1, 1, parameter = Some("1999")),
      Analysis(0, 2, 1, parameter = Some("1301"))))
    val operations = dao.getCampaignOperation(1, "adm").sortBy(_.operation.id)
    // Only analyses whose parameter is listed for campaign 1 are kept, so 1999 is dropped.
    // Operation 3 has no campaign and is left out.
    assertEquals(Seq(Seq("1340"), Seq("1301")), operations.map(_.analysis.flatMap(_.parameter)))
    // The admin flag, the campaign's updater login and the matching code 12 each give access to
    // both operations. User 13 matches none of them and gets nothing.
    assertEquals(Seq(2, 2, 2, 0), Seq("adm", "upd", "int", "other").map(dao.getCampaignOperation(1, _).size))
  }
}
