/*
 * Page of CampaignInfo entries on top of the CommonListHeader paging ints.
 */
package com.lanbenor.findapp.bean.prot30;

import java.util.List;

//活动列表
public class CampaignList extends CommonListHeader {

	public List<CampaignInfo> results;

}
