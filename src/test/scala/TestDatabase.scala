import anorm._
import com.google.inject.Injector
import play.api.db.Database

/**
 * The tests' one helper: the database that DATABASE_URL names, emptied and loaded from schema.sql
 * for each test, and the injector the callers would build on it.
 */
object TestDatabase {
  lazy val database: Database = Example.openDatabase()

  def reset(): Injector = {
    sql("DROP SCHEMA public CASCADE; CREATE SCHEMA public")
    Example.loadSchema(database)
    Example.injector(database)
  }

  def sql(statements: String): Unit = database.withConnection(_.createStatement().execute(statements))

  def query[A](select: String, parser: ResultSetParser[A]): A = database.withConnection { implicit c => SQL(select).as(parser) }
}
