/*
 * Holds a campaign id string, which is stored exactly as passed.
 */
package com.lanbenor.findapp.event;

public class SignCampaignSuccess {
	public String campaignId;
	public SignCampaignSuccess(String cid) {
		campaignId = cid;
	}
}
