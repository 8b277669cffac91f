/*
 * Parses one row of a station's analyses table into Analysis with an Anorm RowParser. numanalyse,
 * numprelevement and codequalitometre are required, and a NULL in any of them fails the row; the
 * 26 other columns map to Option. Unlike AnalysisInput there is no filtered volume field, so
 * volumefiltre is never read here. The tests build Analysis values with id 0 for
 * AnalysisDao.insert and read back the ids that insert assigned.
 */
package model

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime

/**
 * One row of a station's analyses table, numanalyse as id.
 */
case class Analysis(id: Double,
                    prelevementId: Double,
                    qualitometerId: Double,
                    analysisDate: Option[DateTime] = None,
                    analysisHour: Option[DateTime] = None,
                    producer: Option[Double] = None,
                    labo: Option[Double] = None,
                    accreditation: Option[String] = None,
                    result: Option[Double] = None,
                    parameter: Option[String] = None,
                    unit: Option[String] = None,
                    remark: Option[String] = None,
                    location: Option[String] = None,
                    trouble: Option[String] = None,
                    qualification: Option[String] = None,
                    method: Option[String] = None,
                    fraction: Option[String] = None,
                    methodFraction: Option[String] = None,
                    support: Option[String] = None,
                    status: Option[String] = None,
                    analysisComment: Option[String] = None,
                    resultComment: Option[String] = None,
                    specimen: Option[Int] = None,
                    uncertainty: Option[Double] = None,
                    solvent: Option[String] = None,
                    refResult: Option[Double] = None,
                    quantitationLimit: Option[Double] = None,
                    detectionLimit: Option[Double] = None,
                    saturationThreshold: Option[Double] = None)

object Analysis {
  val parser: RowParser[Analysis] = {
    // statutmesure and codequalification are read as text, while OperationSieau reads the
    // operation's statut and qualification as numbers; the integration test sets an analysis to
    // "2" and expects the operation at 2.0.
    get[Double]("numanalyse") ~ get[Double]("numprelevement") ~ get[Double]("codequalitometre") ~
      get[Option[DateTime]]("dateanalyse") ~ get[Option[DateTime]]("heureanalyse") ~ get[Option[Double]]("codeproducteur") ~
      get[Option[Double]]("codelabo") ~ get[Option[String]]("accreditation") ~ get[Option[Double]]("resultat") ~
      get[Option[String]]("codeparametre") ~ get[Option[String]]("codeunite") ~ get[Option[String]]("coderemarque") ~
      get[Option[String]]("codelieu") ~ get[Option[String]]("codedifficulte") ~ get[Option[String]]("codequalification") ~
      get[Option[String]]("codemethode") ~ get[Option[String]]("codefraction") ~ get[Option[String]]("codemethodefraction") ~
      get[Option[String]]("codesupport") ~ get[Option[String]]("statutmesure") ~ get[Option[String]]("commentaireanalyse") ~
      get[Option[String]]("commentaireresultat") ~ get[Option[Int]]("numechantillon") ~ get[Option[Double]]("incertitudeanalytique") ~
      get[Option[String]]("codesolvant") ~ get[Option[Double]]("resultatref") ~ get[Option[Double]]("limitequantification") ~
      get[Option[Double]]("limitedetection") ~ get[Option[Double]]("seuilsaturation") map {
      // The pattern binds the 29 values in exactly the order of the ~ chain above; reordering one
      // side without the other swaps fields of the same type with no compile error.
      case id ~ prelevementId ~ qualitometerId ~ analysisDate ~ analysisHour ~ producer ~ labo ~ accreditation ~ result ~
        parameter ~ unit ~ remark ~ location ~ trouble ~ qualification ~ method ~ fraction ~ methodFraction ~ support ~ status ~
        analysisComment ~ resultComment ~ specimen ~ uncertainty ~ solvent ~ refResult ~ quantitationLimit ~ detectionLimit ~
        saturationThreshold =>
        // Positional like the pattern: the constructor order must match, down to
        // saturationThreshold last.
        Analysis(id, prelevementId, qualitometerId, analysisDate, analysisHour, producer, labo, accreditation, result,
          parameter, unit, remark, location, trouble, qualification, method, fraction, methodFraction, support, status,
          analysisComment, resultComment, specimen, uncertainty, solvent, refResult, quantitationLimit, detectionLimit,
          saturationThreshold)
    }
  }
}
