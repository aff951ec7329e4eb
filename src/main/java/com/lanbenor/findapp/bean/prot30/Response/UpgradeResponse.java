/*
 * Pairs inherited status and code with an UpgradeInfo data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.UpgradeInfo;

public class UpgradeResponse extends Response {
	public UpgradeInfo data;
}
