/*
 * Stand-in for the maker's shared library fr.aquasys.daeau, which cannot be had: only the members
 * that this project calls, written from those calls.
 */
package fr.aquasys.daeau.campaign.itf

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.campaign.dao.AnormCampaignParameterDao
import fr.aquasys.daeau.campaign.model.CampaignParameter

@ImplementedBy(classOf[AnormCampaignParameterDao])
trait CampaignParameterDao {
  def get(campaignId: Double): Seq[CampaignParameter]
}
