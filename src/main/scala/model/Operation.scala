/*
 * Parses the short operation form, a subset of the columns OperationSieau reads. Here datedebut is
 * required: a row with NULL datedebut fails this parser, while OperationSieau gives None for it.
 */
package model

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime

/**
 * The short form of a qualitometres_points_operations row: the columns OperationDao.insert writes.
 */
case class Operation(id: Double,
                     qualitometer: Double,
                     dateStart: DateTime,
                     hourStart: Option[DateTime] = None,
                     dateEnd: Option[DateTime] = None,
                     hourEnd: Option[DateTime] = None,
                     comment: Option[String] = None,
                     point: Option[Double] = None,
                     producer: Option[Double] = None,
                     support: Option[Double] = None,
                     qualification: Option[Double] = None,
                     status: Option[Double] = None,
                     localization: Option[String] = None)

object Operation {
  val parser: RowParser[Operation] = {
    // supportbiologique fills support and statut fills status, the same mapping OperationSieau
    // uses.
    get[Double]("codeoperation") ~ get[Double]("codequalitometre") ~ get[DateTime]("datedebut") ~
      get[Option[DateTime]]("heuredebut") ~ get[Option[DateTime]]("datefin") ~ get[Option[DateTime]]("heurefin") ~
      get[Option[String]]("commentaires") ~ get[Option[Double]]("codepoint") ~ get[Option[Double]]("codeproducteur") ~
      get[Option[Double]]("supportbiologique") ~ get[Option[Double]]("qualification") ~ get[Option[Double]]("statut") ~
      get[Option[String]]("localisation") map {
      // Binds the 13 parsed values in chain order; the constructor call below must keep that order
      // too, since several neighbours share Option[Double].
      case id ~ qualitometer ~ dateStart ~ hourStart ~ dateEnd ~ hourEnd ~ comment ~ point ~ producer ~ support ~
        qualification ~ status ~ localization =>
        Operation(id, qualitometer, dateStart, hourStart, dateEnd, hourEnd, comment, point, producer, support,
          qualification, status, localization)
    }
  }
}
