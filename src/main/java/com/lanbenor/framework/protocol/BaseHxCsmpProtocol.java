/*
 * Wraps an API call in a CSMP envelope before the parent HXECP class adds its signature, and
 * strips the uniqueId and data layers from the response after the parent has unwrapped its own
 * layer. Subclasses supply the appId and the context values.
 */
package com.lanbenor.framework.protocol;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * <br><b>概要说明：</b> HXCSMP协议基类，在HXECP协议之上增加了uniqueId/errNo/errMsg/data等结构，此基类自动去掉data一级<br>
 *
 */
public abstract class BaseHxCsmpProtocol<T> extends BaseHxEcpProtocol<T> {

	public BaseHxCsmpProtocol(Class<T> clazz, int... option) {
		super(clazz, option);
	}

	@Override
	protected Map<String, Object> doParams(Map<String, Object> params) {
		Map<String, Object> hxparams = params;
		
		// csmp的 method 参数，需要放到apiId中，而 csmp 的 method 参数名固定为 "request"
		if (params != null && params.containsKey("method")) {
			// The method name is removed so that requestParam holds only the API's own arguments.
			String apiId = (String)params.remove("method");
			
			// 构建apiList参数的JSON对象
			Map<String, Object> lob = new HashMap<String, Object>(), fob = new HashMap<String, Object>();
			fob.put("apiId", apiId);
			fob.put("requestParam", params);
			lob.put("uniqueId", fob);
			// This produces JSON of the form
			// {"uniqueId":{"apiId":"<method>","requestParam":{...}}}.
			String apiList = new Gson().toJson(lob);
			// The method is put back only after serialization, so the caller's map ends up
			// unchanged while apiList leaves it out.
			params.put("method", apiId);		// 恢复原参数中的method
			
			// 最终的Http提交参数
			hxparams = new HashMap<String, Object>();
			hxparams.put("method", "request");
			hxparams.put("context", getCsmpContext());
			hxparams.put("appId", getAppId());
			hxparams.put("apiList", apiList);
		}
		
		return super.doParams(hxparams);
	}
	
	@Override
	protected JsonElement getResultJson(byte[] data, String charset) throws Exception {
		JsonElement je = super.getResultJson(data, charset);
		
		// 提取UniqueId层的数据，并获取data字段
		JsonElement element = je.getAsJsonObject().getAsJsonObject("uniqueId");
		// Gson returns null here when the uniqueId member is missing.
		if (element == null) {
			throw new Exception("BaseHxCsmpProtocol return no response in json.");
		}
		
		// 检测errMsg的返回，errMsg非空时视为错误
		JsonObject errorObj = element.getAsJsonObject();
		JsonElement errNo = errorObj.get("errNo");
		JsonElement errMsg = errorObj.get("errMsg");
		// An empty errMsg counts as success. errNo is reported only when errMsg is not empty.
		if (errMsg != null && errMsg.getAsString().length() != 0) {
			String errorMessage = "BaseHxCsmpProtocol return errMsg in json.";
			errorMessage += "\nerrMsg=" + errMsg;
			if (errNo != null) {
				errorMessage += "\nerrNo=" + errNo.getAsInt();
			}
			throw new Exception(errorMessage);
		}
		
		// 检测data字段
		if (!errorObj.has("data")) {
			throw new Exception("BaseHxCsmpProtocol return no data in json.");
		}
		
		// 返回data部分的数据
		return errorObj.get("data");
	}
	
	// 以下函数为访问HXCSMP协议的参数，需要在子类根据实际情况进行重写
	
	/**
	 * 获取AppID，用于和CSMP服务端交互识别参数
	 */
	protected abstract String getAppId();
	
	/**
	 * 获取CSMP服务端交互请求参数
	 */
	protected abstract String getCsmpContext();
}
