package domain

import anorm.SqlParser._
import anorm._

/**
 * An analyses_seuils row: a threshold of one type for one parameter.
 */
case class ThresholdFormatConformity(thresholdType: Int, parameterCode: String, threshold: Option[Double])

object ThresholdFormatConformity {
  val parser: RowParser[ThresholdFormatConformity] = get[Int]("typeseuil") ~ get[String]("codeparametre") ~ get[Option[Double]]("seuil") map {
    case thresholdType ~ parameterCode ~ threshold => ThresholdFormatConformity(thresholdType, parameterCode, threshold)
  }
}
