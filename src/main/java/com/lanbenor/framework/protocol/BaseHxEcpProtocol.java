/*
 * Builds signed HXECP request parameters and unwraps HXECP responses. Subclasses can reshape the
 * parameters through doParams. After that, appKey, version, a random transactionId and a timestamp
 * are added, and everything is signed with MD5. The HTTP cache URL leaves out the fields that
 * change on every request. In the response, an error_response member causes an exception;
 * otherwise the first member whose name ends in "response" is returned.
 */
package com.lanbenor.framework.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanbenor.framework.util.CipherUtil;
import com.lanbenor.framework.util.FormatUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 
 * <br><b>概要说明：</b> HXECP协议基类<br>
 *
 */
public abstract class BaseHxEcpProtocol<T> extends BaseProtocol<T> {
	// HXECP协议通过此参数设置API的名字
	public static final String HXECP_METHOD_PARAM = "method";

	public BaseHxEcpProtocol(Class<T> clazz, int... option) {
		super(clazz, option);
	}

	@Override
	protected Map<String, Object> getRequestParams() {
		// doParams may return null, and then a new map is created below.
		Map<String, Object> params = doParams(super.getRequestParams());
		// 如果没有参数的话，就new一个
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		// 增加AppKey，版本号
		params.put("appKey", getAppKey());
		params.put("version", getApiVersion());
		
		// 生成唯一的事务流水号
		String txIdString = UUID.randomUUID().toString();
		params.put("transactionId", txIdString);
		
		// 添加当前时间戳
		String timestampString = FormatUtil.formatCurrentTime("yyyyMMddHHmmss");
		params.put("timestamp", timestampString);
		
		// 计算并设置签名值
		params.remove("sign");
		// Any stale sign is removed first so it is not hashed. The keys are sorted so that both
		// sides concatenate them in the same order.
		Object[] keys = params.keySet().toArray();
		Arrays.sort(keys);
		StringBuilder sb = new StringBuilder(getAppSecret());
		for (Object key : keys) {
			Object obj = params.get(key);
			// This builds the string secret + key1 + value1 + key2 + value2 + … + secret. A null
			// value adds only its key.
			sb.append(key).append(obj != null ? obj.toString() : "");
		}
		sb.append(getAppSecret());
		// The MD5 digest is hex-encoded and stored as the sign parameter.
		String sign = CipherUtil.toHex(CipherUtil.toMD5(sb.toString()));
		params.put("sign", sign);
		
		return params;
	}
	
	// 以下函数为在获取网络请求参数时，进行额外的一些处理工作
	protected Map<String, Object> doParams(Map<String, Object> params) {
		return params;
	}

	@Override
	protected String getHttpCacheUrl(String url, Map<String, Object> params) {
		// 计算Http缓存的URL类继续保留原样实现，只是由于时间戳和签名信息时时都在变，这里先取出来
		if (params != null) {
			// These three values change on every call, so they are removed to keep the cache URL
			// stable for identical requests. They are put back afterwards because the same map is
			// also sent with the request.
			Object transactionId = params.remove("transactionId");
			Object timestamp = params.remove("timestamp");
			Object sign = params.remove("sign");
			
			// 计算url，计算完成后需要再设置回来
			String ret = getHttpGetUrl(url, params);
			
			if (transactionId != null) {
				params.put("transactionId", transactionId);
			}
			if (timestamp != null) {
				params.put("timestamp", timestamp);
			}
			if (sign != null) {
				params.put("sign", sign);
			}
			
			return ret;
		}
		return url;
	}

	@Override
	protected JsonElement getResultJson(byte[] data, String charset) throws Exception {
		JsonElement je = super.getResultJson(data, charset);
		
		// 检测是否有错误返回
		JsonObject errorObj = je.getAsJsonObject().getAsJsonObject("error_response");
		// This check has to come before the loop below, because "error_response" also ends in
		// "response".
		if (errorObj != null) {
			JsonElement errorCode = errorObj.get("errorCode");
			JsonElement errorDescription = errorObj.get("errorDescription");
			JsonElement solution = errorObj.get("solution");
			
			String errorMessage = "BaseHxEcpProtocol return error_response in json.";
			if (errorCode != null) {
				errorMessage += "\nerrorCode=" + errorCode.getAsInt();
			}
			if (errorDescription != null) {
				errorMessage += "\nerrorDescription=" + errorDescription.getAsString();
			}
			if (solution != null) {
				errorMessage += "\nsolution" + solution.getAsString();
			}
			
			throw new Exception(errorMessage);
		}

		// 提取response数据
		JsonObject jsonObject = je.getAsJsonObject();
		// 遍历所有对象中节点，只要是符合 *response的，则作为协议返回数据。
		for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
			// Members are checked in the parsed document's order, and the first name ending in
			// "response" is used.
			if (entry.getKey().endsWith("response")) {
				return entry.getValue();
			}
		}
		
		throw new Exception("BaseHxEcpProtocol return no response in json.");
	}
	
	// 以下函数为访问HXECP协议的参数，需要在子类根据实际情况进行重写
	
	/**
	 * 获取AppKey，用于和HXECP服务端交互识别参数
	 */
	protected abstract String getAppKey();
	
	/**
	 * 获取AppSecret，用于和HXECP服务端交互识别参数
	 */
	protected abstract String getAppSecret();
	
	/**
	 * 获取当前API的规范版本，用于和HXECP服务端交互识别参数
	 */
	protected abstract String getApiVersion();
}
