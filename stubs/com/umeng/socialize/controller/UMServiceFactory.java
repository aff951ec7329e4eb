package com.umeng.socialize.controller;

import com.umeng.socialize.bean.RequestType;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Umeng social's UMServiceFactory: one service per descriptor and request type.
 */
public class UMServiceFactory {

	private static final Map<String, UMSocialService> sServices = new HashMap<String, UMSocialService>();

	public static UMSocialService getUMSocialService(String descriptor) {
		return getUMSocialService(descriptor, RequestType.SOCIAL);
	}

	public static synchronized UMSocialService getUMSocialService(String descriptor, RequestType type) {
		String key = descriptor + "/" + type;
		UMSocialService service = sServices.get(key);
		if (service == null) {
			service = new UMSocialService(descriptor);
			sServices.put(key, service);
		}
		return service;
	}
}
