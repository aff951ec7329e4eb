/*
 * Client settings: navigation channels, an APK URL, a start map string, and a string-to-string
 * settings map.
 */
package com.lanbenor.findapp.bean.prot30;

import java.util.Map;

/**
 * 系统设置
 * 
 * 
 */
public class ClientConfigInfo {
public NavInfo nav;
public String apkUrl;
public String startMap;
public Map<String, String> settings;
}
