package model

import anorm.SqlParser._
import anorm._

/**
 * A prelevements row: numprelevement as id, codelaboprincipal as labo.
 */
case class Sample(id: Double, labo: Option[Double])

object Sample {
  val parser: RowParser[Sample] = get[Double]("numprelevement") ~ get[Option[Double]]("codelaboprincipal") map {
    case id ~ labo => Sample(id, labo)
  }
}
