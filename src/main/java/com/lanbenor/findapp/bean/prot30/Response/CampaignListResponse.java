/*
 * Pairs inherited status and code with a CampaignList data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.CampaignList;

public class CampaignListResponse extends Response {
	public CampaignList data;
}
