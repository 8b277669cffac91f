/*
 * Parses a whole qualitometres_points_operations row into OperationSieau through one long Anorm
 * parser chain. Only codeoperation and codequalitometre are required; each other column gives None
 * when NULL. Dates and hours are separate DateTime values, datedebut with heuredebut and datefin
 * with heurefin. OperationWithSample.parser starts with this parser, so a change of column name
 * here also changes what that parser needs. In the example, createOperation receives an
 * OperationSieau with id 0 and returns the id under which the operation's sample is then looked
 * up.
 */
package model

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime

/**
 * A whole qualitometres_points_operations row, codeoperation as id.
 */
case class OperationSieau(id: Double,
                          qualitometer: Double,
                          dateStart: Option[DateTime] = None,
                          hourStart: Option[DateTime] = None,
                          dateEnd: Option[DateTime] = None,
                          hourEnd: Option[DateTime] = None,
                          length: Option[Double] = None,
                          averageWidth: Option[Double] = None,
                          interpretation: Option[String] = None,
                          qualification: Option[Double] = None,
                          status: Option[Double] = None,
                          comment: Option[String] = None,
                          principalConservationMode: Option[Double] = None,
                          secondConservationMode: Option[Double] = None,
                          wetArea: Option[Double] = None,
                          particularSituation: Option[String] = None,
                          point: Option[Double] = None,
                          determiner: Option[Double] = None,
                          producer: Option[Double] = None,
                          sampler: Option[Double] = None,
                          support: Option[Double] = None,
                          biologicalProtocol: Option[Double] = None,
                          speed: Option[Double] = None,
                          shady: Option[String] = None,
                          continue: Option[String] = None,
                          resultComment: Option[String] = None,
                          microSampling: Option[String] = None,
                          seasonality: Option[String] = None,
                          localization: Option[String] = None,
                          producerContact: Option[Double] = None,
                          samplerContact: Option[Double] = None,
                          determinerContact: Option[Double] = None,
                          analysisMethod: Option[String] = None,
                          accreditation: Option[String] = None,
                          bankingAuthorization: Option[String] = None,
                          campaignCode: Option[Double] = None,
                          updateDate: Option[DateTime] = None,
                          updateLogin: Option[String] = None)

object OperationSieau {
  val parser: RowParser[OperationSieau] = {
    // Columns are looked up by these exact labels, including longeur and ombrag, so the query must
    // expose each under that label; codedeterminateur, codepreleveur and codeproducteur become
    // determiner, sampler and producer, apart from the three contact columns.
    get[Double]("codeoperation") ~ get[Double]("codequalitometre") ~ get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("heuredebut") ~ get[Option[DateTime]]("datefin") ~ get[Option[DateTime]]("heurefin") ~
      get[Option[Double]]("longeur") ~ get[Option[Double]]("largeurmoyenne") ~ get[Option[String]]("interpretation") ~
      get[Option[Double]]("qualification") ~ get[Option[Double]]("statut") ~ get[Option[String]]("commentaires") ~
      get[Option[Double]]("modeconservationprincipal") ~ get[Option[Double]]("modeconservationsecondaire") ~
      get[Option[Double]]("superficiemouillee") ~ get[Option[String]]("situationparticuliere") ~
      get[Option[Double]]("codepoint") ~ get[Option[Double]]("codedeterminateur") ~ get[Option[Double]]("codeproducteur") ~
      get[Option[Double]]("codepreleveur") ~ get[Option[Double]]("supportbiologique") ~ get[Option[Double]]("protocolebiologique") ~
      get[Option[Double]]("vitesse") ~ get[Option[String]]("ombrag") ~ get[Option[String]]("continu") ~
      get[Option[String]]("commentaireresultat") ~ get[Option[String]]("microprelevement") ~ get[Option[String]]("saisonnalite") ~
      get[Option[String]]("localisation") ~ get[Option[Double]]("contactproducteur") ~ get[Option[Double]]("contactpreleveur") ~
      get[Option[Double]]("contactdeterminateur") ~ get[Option[String]]("methodeanalyse") ~ get[Option[String]]("accreditation") ~
      get[Option[String]]("bancarisationautorise") ~ get[Option[Double]]("codecampagne") ~ get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("loginmaj") map {
      // The 38 names bind in chain order; ~ nests left to right, so one missing or extra name
      // shifts every later binding, and same-typed neighbours such as shady and continue would
      // swap without a compile error.
      case id ~ qualitometer ~ dateStart ~ hourStart ~ dateEnd ~ hourEnd ~ length ~ averageWidth ~ interpretation ~
        qualification ~ status ~ comment ~ principalConservationMode ~ secondConservationMode ~ wetArea ~ particularSituation ~
        point ~ determiner ~ producer ~ sampler ~ support ~ biologicalProtocol ~ speed ~ shady ~ continue ~ resultComment ~
        microSampling ~ seasonality ~ localization ~ producerContact ~ samplerContact ~ determinerContact ~ analysisMethod ~
        accreditation ~ bankingAuthorization ~ campaignCode ~ updateDate ~ updateLogin =>
        // Positional call in declaration order; OperationWithSample.parser copies these fields by
        // name from the result, so it keeps working after a reorder here but needs a new argument
        // for any added field.
        OperationSieau(id, qualitometer, dateStart, hourStart, dateEnd, hourEnd, length, averageWidth, interpretation,
          qualification, status, comment, principalConservationMode, secondConservationMode, wetArea, particularSituation,
          point, determiner, producer, sampler, support, biologicalProtocol, speed, shady, continue, resultComment,
          microSampling, seasonality, localization, producerContact, samplerContact, determinerContact, analysisMethod,
          accreditation, bankingAuthorization, campaignCode, updateDate, updateLogin)
    }
  }
}
