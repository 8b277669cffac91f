/*
 * Stand-in for the maker's shared library fr.aquasys.daeau, which cannot be had: only the members
 * that this project calls, written from those calls.
 */
package fr.aquasys.daeau.campaign.dao

import javax.inject.Inject

import anorm._
import fr.aquasys.daeau.campaign.itf.CampaignParameterDao
import fr.aquasys.daeau.campaign.model.CampaignParameter
import play.api.db.Database

class AnormCampaignParameterDao @Inject()(database: Database) extends CampaignParameterDao {

  override def get(campaignId: Double): Seq[CampaignParameter] = database.withConnection { implicit c =>
    SQL"select codeparametre from campagnes_parametres where codecampagne=$campaignId".as(CampaignParameter.parser.*)
  }
}
