/*
 * Pairs inherited status and code with a CampaignInfo data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.CampaignInfo;

public class CampaignInfoResponse extends Response {
	public CampaignInfo data;
}
