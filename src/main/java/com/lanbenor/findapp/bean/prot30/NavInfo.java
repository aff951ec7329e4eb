/*
 * Two arrays of prot30 ChannelInfo trees, smartDevice and yidu, held by ClientConfigInfo.
 */
package com.lanbenor.findapp.bean.prot30;

public class NavInfo {
	public ChannelInfo[] smartDevice;
	public ChannelInfo[] yidu;
}
