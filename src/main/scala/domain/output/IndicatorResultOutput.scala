/*
 * Holds one station result with the start date of its sample, parsed from a row by column name
 * through an Anorm RowParser.
 */
package domain.output

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime

/**
 * A result of a parameter at a station, with the start date of its sample.
 */
case class IndicatorResultOutput(qualitometer: Double, parameter: Option[String], result: Option[Double], unit: Option[String],
                                 remark: Option[String], date: Option[DateTime])

object IndicatorResultOutput {
  val parser: RowParser[IndicatorResultOutput] = {
    // Only codequalitometre must be non-NULL, or the row fails to parse; a NULL in any other
    // column becomes None.
    get[Double]("codequalitometre") ~ get[Option[String]]("codeparametre") ~ get[Option[Double]]("resultat") ~
      get[Option[String]]("codeunite") ~ get[Option[String]]("coderemarque") ~ get[Option[DateTime]]("datedebut") map {
      case qualitometer ~ parameter ~ result ~ unit ~ remark ~ date => IndicatorResultOutput(qualitometer, parameter, result, unit, remark, date)
    }
  }
}
