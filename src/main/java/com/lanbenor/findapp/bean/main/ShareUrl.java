/*
 * Pairs two URL strings, share_url and apk_url, which the only constructor sets together.
 */
package com.lanbenor.findapp.bean.main;

public class ShareUrl {
	public String share_url ;
	public String apk_url ;

	public ShareUrl ( String share_url , String apk_url ) {
		this.share_url = share_url ;
		this.apk_url = apk_url ;
	}
}
