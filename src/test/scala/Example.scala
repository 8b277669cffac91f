import anorm._
import com.google.inject.{AbstractModule, Guice, Injector}
import dao.itf.{AnalysisDao, OperationDao}
import model.{Analysis, OperationSieau}
import org.joda.time.DateTime
import play.api.db.{Database, Databases}

import scala.io.Source

/**
 * The example: the callers' part only. It opens the database that DATABASE_URL names, loads
 * schema.sql when its tables are missing, gets the DAOs from Guice as the callers do, creates an
 * operation with its sample at station 1 (BSS code BSS001), adds two analyses to that sample and
 * prints what the DAOs read back.
 */
object Example {

  def openDatabase(): Database = Databases("org.postgresql.Driver", sys.env("DATABASE_URL"))

  def loadSchema(database: Database): Unit = database.withConnection { c =>
    c.createStatement().execute(Source.fromInputStream(getClass.getResourceAsStream("/schema.sql"), "UTF-8").mkString)
  }

  /** Binds only the Database, as Play does; every DAO comes from its @ImplementedBy. */
  def injector(database: Database): Injector = Guice.createInjector(new AbstractModule {
    override def configure(): Unit = bind(classOf[Database]).toInstance(database)
  })

  def main(args: Array[String]): Unit = {
    val database = openDatabase()
    try {
      val missing = database.withConnection(c => !c.getMetaData.getTables(null, null, "qualitometres", null).next())
      if (missing) loadSchema(database)
      val guice = injector(database)
      val operationDao = guice.getInstance(classOf[OperationDao])
      val analysisDao = guice.getInstance(classOf[AnalysisDao])
      database.withConnection { implicit c =>
        SQL"insert into qualitometres(codequalitometre, codebss, nom) values (1, 'BSS001', 'Example station') on conflict do nothing".execute()
      }

      val (operationId, rows) = operationDao.createOperation(OperationSieau(0, 1, dateStart = Some(new DateTime()), producer = Some(5)), "example")
      println(s"createOperation: operation $operationId, $rows rows")
      val sampleId = database.withConnection { implicit c =>
        SQL"select numprelevement from prelevements where codequalitometre=1 and codeoperation=$operationId".as(SqlParser.scalar[Double].single)
      }
      analysisDao.insert("BSS001", Seq(
        Analysis(0, sampleId, 1, parameter = Some("1340"), result = Some(12.5), unit = Some("162")),
        Analysis(0, sampleId, 1, parameter = Some("1301"), result = Some(8.2), unit = Some("27"))))

      println("getByStation(BSS001):")
      analysisDao.getByStation("BSS001", sampleId).foreach(println)
      println("getAllOperationWithSampleFromQualitometerId(1):")
      operationDao.getAllOperationWithSampleFromQualitometerId(1).filter(_.id == operationId).foreach(println)
    } finally database.shutdown()
  }
}
