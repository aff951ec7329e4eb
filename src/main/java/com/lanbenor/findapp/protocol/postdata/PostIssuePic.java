/*
 * Holds content, a cover figure and two ID arrays. apps is always wrapped, even for null or empty
 * appIds, and smartDevices is stored as given.
 */
package com.lanbenor.findapp.protocol.postdata;

public class PostIssuePic {
	
	public PostAndroidApps apps;
	
	public String content;
	
	public String coverfigure;
	
	public String[] smartDevices;

	public PostIssuePic(String content, String coverfigure,
			String[] appIds,String[] smartDeviceIds) {
		this.content = content;
		this.coverfigure = coverfigure;
		apps = new PostAndroidApps(appIds);
		smartDevices = smartDeviceIds;
	}

}
