/*
 * Stand-in for the maker's shared library fr.aquasys.daeau, which cannot be had: only the members
 * that this project calls, written from those calls.
 */
package fr.aquasys.daeau.quality.model

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime

/**
 * An analysis with the date of its sample and the statut and qualification of its operation.
 */
case class AnalyseConformity(qualitometer: Double, id: Double, sampleId: Double, date: Option[DateTime], analysisDate: Option[DateTime],
                             result: Option[Double], parameter: Option[String], unit: Option[String], remark: Option[String],
                             location: Option[String], qualification: Option[String], operationQualification: Option[Double],
                             method: Option[String], fraction: Option[String], support: Option[String], quantitationLimit: Option[Double],
                             detectionLimit: Option[Double], status: Option[String], operationStatus: Option[Double], labo: Option[Double])

object AnalyseConformity {
  val parser: RowParser[AnalyseConformity] = {
    get[Double]("codequalitometre") ~ get[Double]("numanalyse") ~ get[Double]("numprelevement") ~ get[Option[DateTime]]("date") ~
      get[Option[DateTime]]("dateanalyse") ~ get[Option[Double]]("resultat") ~ get[Option[String]]("codeparametre") ~
      get[Option[String]]("codeunite") ~ get[Option[String]]("coderemarque") ~ get[Option[String]]("codelieu") ~
      get[Option[String]]("codequalification") ~ get[Option[Double]]("qualification") ~ get[Option[String]]("codemethode") ~
      get[Option[String]]("codefraction") ~ get[Option[String]]("codesupport") ~ get[Option[Double]]("limitequantification") ~
      get[Option[Double]]("limitedetection") ~ get[Option[String]]("statutmesure") ~ get[Option[Double]]("statut") ~
      get[Option[Double]]("codelabo") map {
      case qualitometer ~ id ~ sampleId ~ date ~ analysisDate ~ result ~ parameter ~ unit ~ remark ~ location ~ qualification ~
        operationQualification ~ method ~ fraction ~ support ~ quantitationLimit ~ detectionLimit ~ status ~ operationStatus ~ labo =>
        AnalyseConformity(qualitometer, id, sampleId, date, analysisDate, result, parameter, unit, remark, location, qualification,
          operationQualification, method, fraction, support, quantitationLimit, detectionLimit, status, operationStatus, labo)
    }
  }
}
