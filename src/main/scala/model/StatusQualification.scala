/*
 * Reads an operation's statut and qualification, both nullable, which the integration test uses to
 * check what updateAnalysis wrote.
 */
package model

import anorm.SqlParser._
import anorm._

/**
 * The statut and qualification of an operation.
 */
case class StatusQualification(status: Option[Double], qualification: Option[Double])

object StatusQualification {
  val parser: RowParser[StatusQualification] = get[Option[Double]]("statut") ~ get[Option[Double]]("qualification") map {
    case status ~ qualification => StatusQualification(status, qualification)
  }
}
