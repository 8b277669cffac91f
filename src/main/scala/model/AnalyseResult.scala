package model

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime

/**
 * A past result of a parameter at a station, dated by its sample.
 */
case class AnalyseResult(date: DateTime, result: Option[Double], parameter: String)

object AnalyseResult {
  val parser: RowParser[AnalyseResult] = get[DateTime]("date") ~ get[Option[Double]]("resultat") ~ get[String]("codeparametre") map {
    case date ~ result ~ parameter => AnalyseResult(date, result, parameter)
  }
}
