/*
 * Stand-in for the maker's shared library fr.aquasys.daeau, which cannot be had: only the members
 * that this project calls, written from those calls.
 */
package fr.aquasys.daeau.campaign.model

import anorm.SqlParser._
import anorm._

/**
 * A parameter followed by a campaign.
 */
case class CampaignParameter(parameterCode: Option[String])

object CampaignParameter {
  val parser: RowParser[CampaignParameter] = get[Option[String]]("codeparametre") map CampaignParameter.apply
}
