package domain.input

import org.joda.time.DateTime

/**
 * The values of one analysis that AnalysisDao.create writes; the ids come from its arguments.
 */
case class AnalysisInput(analysisDate: Option[DateTime] = None,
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
                         filteredVolume: Option[Double] = None,
                         refResult: Option[Double] = None,
                         quantitationLimit: Option[Double] = None,
                         detectionLimit: Option[Double] = None,
                         saturationThreshold: Option[Double] = None)
