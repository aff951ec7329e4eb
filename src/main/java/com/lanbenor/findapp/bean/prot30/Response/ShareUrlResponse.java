/*
 * Pairs inherited status and code with a ShareUrl data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.main.ShareUrl;

public class ShareUrlResponse extends Response {
	public ShareUrl data;
}
