package com.umeng.socialize.bean;

/**
 * Stand-in for Umeng social's RequestType: the kind of service UMServiceFactory hands out.
 */
public enum RequestType {
	SOCIAL
}
