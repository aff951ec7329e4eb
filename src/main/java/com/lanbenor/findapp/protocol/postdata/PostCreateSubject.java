/*
 * Holds a new subject's title, content, image, app IDs and smart-device IDs. Null or empty ID
 * arrays are left out: apps becomes null and smartDevices stays null.
 */
package com.lanbenor.findapp.protocol.postdata;

public class PostCreateSubject {
	public PostAndroidApps apps;
	
	public String content;
	
	public String img;
	
	public String[] smartDevices;
	
	public String title;
	
	public PostCreateSubject(String title, String content, String img,
			String[] appIds,String[] smartDeviceIds) {
		this.title = title;
		this.content = content;
		this.img = img;
		if(appIds!=null&&appIds.length>0){
			apps = new PostAndroidApps(appIds);
		}else{
			apps = null;
		}
		if(smartDeviceIds!=null&&smartDeviceIds.length>0){
			this.smartDevices = smartDeviceIds;
		}
	}

}
