/*
 * Stand-in for the maker's shared library fr.aquasys.daeau, which cannot be had: only the members
 * that this project calls, written from those calls.
 */
package fr.aquasys.daeau.quality.model

import anorm.SqlParser._
import anorm._

case class StationConformity(id: Double, code: Option[String], name: Option[String])

object StationConformity {
  val parser: RowParser[StationConformity] = get[Double]("codequalitometre") ~ get[Option[String]]("codebss") ~ get[Option[String]]("nom") map {
    case id ~ code ~ name => StationConformity(id, code, name)
  }
}
