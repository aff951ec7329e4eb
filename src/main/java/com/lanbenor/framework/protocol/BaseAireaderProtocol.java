/*
 * Collects URL query parameters, passed as alternating key/value arguments, into a map that is
 * created on first use. When the request URL is built, the map is appended to the base URL through
 * getHttpGetUrl.
 */
package com.lanbenor.framework.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Aireader协议基类
 */
public abstract class BaseAireaderProtocol<T> extends BaseProtocol<T> {

	private Map<String, Object> _params;

	public BaseAireaderProtocol(Class<T> clazz, int... option) {
		super(clazz, option);

	}

	public BaseProtocol<T> urlParams(Object... params) {
		if (params.length >= 2) {
			if (_params == null)
				_params = new HashMap<String, Object>();
			for (int i = 0; i < params.length; i+=2) {
				_params.put(params[i].toString(), params[i+1]);
			}
		}

		return this;
	}

	@Override
	protected String getRequestUrl() {

		return super.getHttpGetUrl(super.getRequestUrl(), _params);
	}

}
