/*
 * Release data: an int version code, version name, release notes, APK URL and a creation time
 * string.
 */
package com.lanbenor.findapp.bean.prot30;

/**
 * 软件升级信息
 */
public class UpgradeInfo {
    public int versionCode;
    public String versionName;
    public String releaseNotes;
    public String apkUrl;
	public String createdOn;
}
