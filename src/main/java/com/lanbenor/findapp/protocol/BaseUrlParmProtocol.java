/*
 * Collects query parameters as key/value pairs and appends them to the base request URL when the
 * request URL is built.
 */
package com.lanbenor.findapp.protocol;

import com.lanbenor.framework.protocol.BaseProtocol;

import java.util.HashMap;
import java.util.Map;

/**
 * GET方法参数
 */
public abstract class BaseUrlParmProtocol<T> extends BaseProtocol<T> {

	private Map<String, Object> _params;

	public BaseUrlParmProtocol(Class<T> clazz, int... Options) {
		super(clazz, Options);
	}

	/**
	 * Arguments are read as key/value pairs, so ("a",1,"b") stores only a=1; fewer than two
	 * arguments change nothing, a repeated key overwrites its earlier value, and each change calls
	 * `requestInvalidate`.
	 */
	public BaseUrlParmProtocol<T> urlParams(Object... param) {
		if (param.length < 2) {
			return this;
		}
		if (_params == null) {
			_params = new HashMap<String, Object>();
		}
		for (int i = 0; i + 1 < param.length; i = i + 2) {
			_params.put(param[i].toString(), param[i + 1]);
		}
		requestInvalidate();
		return this;
	}

	@Override
	protected String getRequestUrl() {
		// `_params` stays null if no pairs were ever added, and is passed on as is.
		return super.getHttpGetUrl(super.getRequestUrl(), _params);
	}

}
