/*
 * Builds and runs an HTTP request through AQuery, with an optional XML body written tag by tag.
 * The url, method, headers and params setters store their values and clear the prepared flag;
 * startTag, endTag and text write into a serializer created on first use. prepareExecute runs
 * whenever execute, getNetworkUrl or getCacheUrl is called with that flag clear. It closes the XML
 * document into a POST entity and works out the final headers, network URL, cache URL and params.
 * doExecute then hands these to the callback with this object as transformer, and the cache
 * helpers look up files for the cache URL in AQuery's persistent and then default cache
 * directories.
 */
package com.lanbenor.framework.protocol;

import android.util.Log;
import android.util.Xml;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.Transformer;
import com.androidquery.util.AQUtility;
import com.androidquery.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("deprecation")
public abstract class BaseXmlProtocol implements Transformer, Constants {
	/**
	 * _httpNetworkUrl and _httpCacheUrl are filled only by prepareExecute; with the base
	 * getHttpCacheUrl both hold the same string.
	 */
	private String								_httpNetworkUrl;											// 请求URL(Get方式时包含参数值）
																											
	private String								_httpCacheUrl;												// 缓存URL
																											
	private HttpEntity							_httpEntity;												// Entity
	private Map<String, Object>					_httpParams;												// 参数
	private Map<String, String>					_httpHeaders;												// 头参数
	private String								_url;														// URL
	private Map<String, String>					_headers;													// headers
	private Map<String, Object>					_params;													// params
	private Object								_tag;														// 标记
	private int									_method;													// 方式
	private String								_proxy_ip;													// 代理IP
	private int									_proxy_port;												// 代理端口
	/**
	 * Cleared by url, method, headers and params; while set, prepareExecute returns at once and
	 * the computed URLs, headers and params are reused.
	 */
	private boolean								_httpPrepared;												// 是否准备好
	private AjaxCallback<Object>				_httpCallback;												// 回调对象

	/**
	 * These exist only between the first startTag, endTag or text call and endPack, which sets
	 * both back to null.
	 */
	private StringWriter						stringWriter						= null;					// 打包writer
	private XmlSerializer						serializer							= null;					// 打包器
	private String								namespace							= null;					// 命名空间
	private String								packString							= null;					// 打包后字符串

	private Object								resultObject						= null;					// 解析后结果对象，用作临时保存

	private XmlParser							xmlParser							= null;					// xml解析器

	/**
	 * 构造函数
	 * 
	 */
	public BaseXmlProtocol(){
		// With METHOD_DETECT, prepareExecute decides: with no params the request goes as a
		// query-string URL, otherwise the params go as a body map.
		_method = AQuery.METHOD_DETECT;
		_httpPrepared = false;	
	}


	/**
	 * 设置TAG
	 *
	 * @param tag
	 * @return
	 */
	public BaseXmlProtocol setTag(Object tag){
		this._tag = tag;
		return this;
	}

	/**
	 * 取得TAG
	 *
	 * @return
	 */
	public Object getTag(){
		return this._tag;
	}


	/**
	 * 设置代理
	 * 
	 * @param ip
	 * @param port
	 * @return
	 */
	public BaseXmlProtocol setProxy(String ip, int port){
		_proxy_ip = ip;
		_proxy_port = port;
		return this;
	}

	/**
	 * 设置解析结果对象
	 *
	 * @param obj
	 */
	public void setResultObject(Object obj){
		resultObject = obj;
	}

	/**
	 * 取得解析后结果对象
	 *
	 * @return
	 */
	public Object getResultObject(){
		return resultObject;
	}

	/**
	 * 设置XML解析器对象
	 *
	 * @param parser
	 */
	public void setXmlParser(XmlParser parser){
		this.xmlParser = parser;
	}

	/**
	 * 取得XML解析器对象
	 *
	 * @return
	 */
	public XmlParser getXmlParser(){
		return this.xmlParser;
	}


	/**
	 * 设置方式
	 * 
	 * @param method
	 * @return
	 */
	public BaseXmlProtocol method(int method){
		_method = method;
		_httpPrepared = false;
		return this;
	}

	/**
	 * 设置URL
	 * 
	 * @param url
	 * @return
	 */
	public BaseXmlProtocol url(String url){
		_url = url;
		_httpPrepared = false;
		return this;
	}

	/**
	 * 设置请求头
	 * 
	 * @param headers
	 * @return
	 */
	public BaseXmlProtocol headers(String... headers){
		// Names and values come in pairs; fewer than two arguments change nothing, and an odd last
		// element is dropped, so headers("a", "1", "b") adds only a=1.
		if(headers.length < 2){
			return this;
		}

		if(_headers == null){
			_headers = new HashMap<String, String>();
		}

		for(int i = 0; i < headers.length - 1; i += 2){
			_headers.put(headers[i], headers[i + 1]);
		}

		_httpPrepared = false;

		return this;
	}
	
	/**
	 * 设置请求参数
	 * 
	 * @param params
	 * @return
	 */
	public BaseXmlProtocol params(Object... params){
		if(params.length < 2){
			return this;
		}

		if(_params == null){
			_params = new HashMap<String, Object>();
		}

		// Keys are stored by toString, so params(1, "x") adds the key "1"; a later pair with the
		// same key replaces the earlier value.
		for(int i = 0; i < params.length - 1; i += 2){
			_params.put(params[i].toString(), params[i + 1]);
		}

		_httpPrepared = false;

		return this;
	}

	/**
	 * 打包 - 开始标签
	 *
	 * @param tag
	 * @return
	 */
	public BaseXmlProtocol startTag(String tag){
		// The first packing call opens a new document. The packed body is sent only when
		// prepareExecute next runs endPack, so tags written after preparation wait until url,
		// method, headers or params clear the prepared flag.
		if(serializer == null){
			beginPack();
		}

		if(serializer != null){
			try{
				// namespace is never assigned, so tags are written without a namespace.
				serializer.startTag(namespace, tag);
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}

		return this;
	}

	/**
	 * 打包 - 结束标签
	 *
	 * @param tag
	 * @return
	 */
	public BaseXmlProtocol endTag(String tag){
		if(serializer == null){
			beginPack();
		}

		if(serializer != null){
			try{
				serializer.endTag(namespace, tag);
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}

		return this;
	}

	/**
	 * 打包 - 文字
	 *
	 * @param text
	 * @return
	 */
	public BaseXmlProtocol text(String text){
		if(serializer == null){
			beginPack();
		}

		if(serializer != null){
			try{
				serializer.text(text);
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}

		return this;
	}

	/**
	 * 设置回调
	 * 
	 * @param callback
	 * @return
	 */
	public BaseXmlProtocol callback(AjaxCallback<Object> callback){
		_httpCallback = callback;
		return this;
	}

	/**
	 * 设置回调
	 * 
	 * @param handler
	 * @param callback
	 * @return
	 */
	public BaseXmlProtocol callback(Object handler, String callback){
		// The handler is held weakly, and the method named by callback is invoked on it when the
		// request ends.
		_httpCallback = new AjaxCallback<Object>().weakHandler(handler, callback);
		return this;
	}

	/**
	 * 取得回调
	 * 
	 * @return
	 */
	public AjaxCallback<Object> getCallback(){
		return _httpCallback;
	}
	
	/**
	 * 获得真是的URL地址
	 * 
	 * @return
	 */
	public String getNetworkUrl(){
		// Runs prepareExecute first, so the URL reflects the current url, method and params,
		// including any query string.
		prepareExecute();
		return _httpNetworkUrl;

	}

	/**
	 * 获得本地缓存路径
	 * 
	 * @return
	 */
	public String getCacheUrl(){
		prepareExecute();
		return _httpCacheUrl;
	}
	
	/**
	 * 取得缓存结果
	 * 
	 * @param expire
	 * @param encoding
	 * @return
	 */
	public byte[] getCacheResult(long expire, String... encoding){
		byte[] byteResponse = null;

		// A negative expire always gives null and 0 accepts a file of any age. Otherwise the
		// file's age in milliseconds must not exceed expire, so a file written 5000 ms ago passes
		// for 6000 but not for 3000.
		if(expire >= 0){

			// The persistent cache directory is checked before the default one.
			File cacheFile = AQUtility.getExistedCacheByUrl(AQUtility.getCacheDir(AQUtility.getContext(), AQuery.CACHE_PERSISTENT), getCacheUrl());

			if(cacheFile == null){
				cacheFile = AQUtility.getExistedCacheByUrl(AQUtility.getCacheDir(AQUtility.getContext(), AQuery.CACHE_DEFAULT), getCacheUrl());
			}

			if(cacheFile != null && (expire == 0 || System.currentTimeMillis() - cacheFile.lastModified() <= expire)){
				try{
					byteResponse = AQUtility.toBytes(new FileInputStream(cacheFile));
				}
				catch(FileNotFoundException e){
				}
			}
		}

		return byteResponse;
	}

	/**
	 * 判断是否有缓存
	 * 
	 * @return
	 */
	public boolean isCacheExist(){
		// With expire 0, isCacheExpired returns false whenever a file exists in either directory,
		// so this is a plain existence check.
		return !isCacheExpired(0);
	}

	/**
	 * 判断缓存是否过期
	 * 
	 * @param expire
	 * @return
	 */
	public boolean isCacheExpired(long expire){
		if(expire >= 0){

			File cacheFile = AQUtility.getExistedCacheByUrl(AQUtility.getCacheDir(AQUtility.getContext(), AQuery.CACHE_PERSISTENT), getCacheUrl());

			if(cacheFile == null){
				cacheFile = AQUtility.getExistedCacheByUrl(AQUtility.getCacheDir(AQUtility.getContext(), AQuery.CACHE_DEFAULT), getCacheUrl());
			}

			if(cacheFile != null && (expire == 0 || System.currentTimeMillis() - cacheFile.lastModified() <= expire)){
				return false;
			}
		}

		return true;
	}
	
	/**
	 * 取消请求
	 */
	public void cancelRequest(){
		// getFinished is true when no callback is set, so abort is only reached with a non-null
		// callback.
		if(!getFinished()){
			_httpCallback.abort();
		}
	}

	/**
	 * 取得解析结果
	 * 
	 * @return
	 */
	public Object getResult(){
		return _httpCallback == null ? null : _httpCallback.getResult();
	}

	/**
	 * 取得执行状态
	 * 
	 * @return
	 */
	public AjaxStatus getStatus(){
		return _httpCallback == null ? null : _httpCallback.getStatus();
	}

	/**
	 * 是否完成
	 * 
	 * @return
	 */
	public boolean getFinished(){
		return _httpCallback == null ? true : _httpCallback.getComplete();
	}

	/**
	 * 是否取消
	 * 
	 * @return
	 */
	public boolean getCanceled(){
		return _httpCallback == null ? false : _httpCallback.getAbort();
	}
	
	/**
	 * 执行请求
	 * 
	 * @param aq
	 * @return
	 */
	public boolean execute(AQuery aq, long... expire){
		if(_httpCallback == null){
			_httpCallback = new AjaxCallback<Object>();
		}

		boolean started = true;
		// A request starts only when the callback has not run yet or has completed; while one is
		// in flight nothing is sent and false is returned.
		if(_httpCallback.getStatus() == null || _httpCallback.getComplete()){
			if(expire.length > 0){
				// Only the first expire value is used; it turns on file caching for this callback
				// with that expiry.
				_httpCallback.fileCache(true).expire(expire[0]);
			}

			doExecute(aq, _httpCallback);
		}
		else{
			started = false;
		}

		return started;
	}

	/**
	 * 开始打包
	 */
	private void beginPack(){
		// Each pack starts a fresh writer and serializer and writes the XML declaration with UTF-8
		// encoding and standalone set to true.
		stringWriter = new StringWriter();
		serializer = Xml.newSerializer();
		try{
			serializer.setOutput(stringWriter);
			serializer.startDocument("UTF-8", true);
		}
		catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * 完成打包
	 */
	private void endPack(){
		if(serializer != null){
			try{
				serializer.endDocument();

				packString = stringWriter.toString();

				// Posting the packed string makes it the entity, and postEntity switches the
				// method to POST.
				postString(packString, "UTF-8", "application/xml");
			}
			catch(IOException e){
				e.printStackTrace();
			}
			finally{
				// Cleared even on failure, so the next packing call begins a new document instead
				// of writing to a closed one.
				serializer = null;
				stringWriter = null;
			}
		}
	}
	
	/**
	 * 设置内容（可以重载）
	 * 
	 * @param postEntity
	 * @return
	 */
	public BaseXmlProtocol postEntity(HttpEntity postEntity){
		_httpEntity = postEntity;
		// A null entity clears the body but leaves the method as it was.
		if(postEntity != null){
			_method = AQuery.METHOD_POST;
		}

		return this;
	}

	/**
	 * 设置内容 - 用字符串
	 * 
	 * @param string
	 * @param charset
	 * @param contentType
	 * @return
	 */
	public BaseXmlProtocol postString(String string, String charset, String... contentType){
		StringEntity entity;
		BaseXmlProtocol result = this;

		try{
			// An unsupported charset is caught below, and this protocol is returned with its body
			// unchanged; a content type is set only when the first extra argument is non-empty.
			entity = new StringEntity(string, charset);
			if(contentType.length > 0 && contentType[0] != null && contentType[0].length() > 0){
				entity.setContentType(contentType[0]);
			}
			if(AQUtility.isDebug()){
				Log.d("XmlProtocol", string);
			}
			result = postEntity(entity);
		}
		catch(java.nio.charset.UnsupportedCharsetException e){
		}

		return result;
	}

	/**
	 * 准备好执行
	 */
	protected void prepareExecute(){
		if(_httpPrepared){
			return;
		}
		_httpPrepared = true;

		_httpHeaders = getRequestHeaders();

		String url = getRequestUrl();

		// endPack must run before the branches below, because it is what sets _httpEntity from any
		// packed XML.
		endPack();

		Map<String, Object> params = getRequestParams();

		if(_method == AQuery.METHOD_GET || _method == AQuery.METHOD_DELETE || (_method == AQuery.METHOD_DETECT && params == null)){
			_httpParams = null;
			_httpNetworkUrl = getHttpGetUrl(url, params);
			_httpCacheUrl = getHttpCacheUrl(url, params);
		}
		else if(_httpEntity == null){
			// With no body, the params are sent as a body map and the network URL stays bare; in
			// the base class the cache URL is then that bare URL as well.
			_httpParams = params;
			_httpNetworkUrl = url;
			_httpCacheUrl = getHttpCacheUrl(url, params);
		}
		else{
			// With a body, the entity travels in the params map under the "%entity" key, and any
			// params go into the query string instead.
			_httpParams = new HashMap<String, Object>();
			_httpParams.put("%entity", _httpEntity);
			Header header = _httpEntity.getContentType();
			if(header != null){
				if(_httpHeaders == null){
					_httpHeaders = new HashMap<String, String>();
				}
				// When getRequestHeaders returns the _headers map, this put writes the content
				// type into that same stored map.
				_httpHeaders.put(header.getName(), header.getValue());
			}
			_httpNetworkUrl = getHttpGetUrl(url, params);
			_httpCacheUrl = getHttpCacheUrl(url, params);
		}
	}

	/**
	 * 执行
	 * 
	 * @param aq
	 * @param callback
	 */
	protected void doExecute(AQuery aq, AjaxCallback<Object> callback){
		prepareExecute();

		if(_httpHeaders != null){
			if(AQUtility.isDebug()){
				Log.d("XmlProtocol", "[Request Header]:");
			}
			for(Map.Entry<String, String> head : _httpHeaders.entrySet()){
				String key = head.getKey();
				String value = head.getValue();
				if(AQUtility.isDebug()){
					Log.d("XmlProtocol", new StringBuilder(String.valueOf(key)).append(": ").append(value).toString());
				}
				// Entries with a null or empty name are skipped, and a null value is sent as an
				// empty string.
				if(key == null || key.length() == 0){
					continue;
				}
				callback.header(key, value == null ? "" : value);
			}
		}

		// The callback fetches _httpNetworkUrl but is keyed by _httpCacheUrl, and this object is
		// the transformer that turns the response into the result.
		callback.method(_method).networkUrl(_httpNetworkUrl).url(_httpCacheUrl).params(_httpParams).type(Object.class).transformer(this);

		// The proxy is applied only when an IP is set and the port is positive.
		if(_proxy_ip != null && _proxy_port > 0){
			callback.proxy(_proxy_ip, _proxy_port);
		}

		aq.ajax(callback);
	}

	/**
	 * Returns null here, so getRequestUrl uses the url() value unchanged.
	 */
	protected String getRootUrl(){
		return null;
	}

	protected String getRequestUrl(){
		String url = null;
		String rootUrl = getRootUrl();
		// With no url() value the root alone is used, which is null in the base class.
		if(_url == null || _url.length() == 0){
			url = rootUrl;
		}
		else{
			if(rootUrl == null || rootUrl.length() == 0){
				url = _url;
			}
			else{
				if(rootUrl.endsWith("/") || _url.startsWith("/")){
					if(rootUrl.endsWith("/") && _url.startsWith("/")){
						url = new StringBuilder(rootUrl).append(_url.substring(1)).toString();
					}
					else{
						url = new StringBuilder(rootUrl).append(_url).toString();
					}
				}
				else{
					url = new StringBuilder(rootUrl).append("/").append(_url).toString();
				}
			}
		}

		return url;
	}

	protected Map<String, String> getRequestHeaders(){
		return _headers;
	}

	protected Map<String, Object> getRequestParams(){
		return _params;
	}

	/**
	 * Names are trimmed but not encoded, values are trimmed and UTF-8 URL-encoded, a null value
	 * leaves "name=", and pair order follows the map's iteration.
	 */
	protected String getHttpGetUrl(String url, Map<String, Object> params){
		if(params == null || params.isEmpty()){
			return url;
		}

		StringBuilder builder = new StringBuilder(url);

		if(builder.indexOf("?") < 0){
			builder.append('?');
		}
		else{
			if(builder.charAt(builder.length() - 1) != '&'){
				builder.append('&');
			}
		}

		String name;
		Object value;

		for(Map.Entry<String, ?> item : params.entrySet()){
			name = item.getKey();
			value = item.getValue();
			if(name == null || name.length() == 0){
				continue;
			}
			builder.append(name.trim());
			builder.append('=');
			if(value != null){
				try{
					builder.append(URLEncoder.encode(value.toString().trim(), "UTF-8"));
				}
				catch(UnsupportedEncodingException e){
				}
			}
			builder.append('&');
		}

		// Drops the trailing '&' left after the last pair or added after an existing query.
		if(builder.charAt(builder.length() - 1) == '&'){
			builder.deleteCharAt(builder.length() - 1);
		}

		return builder.toString();
	}

	/**
	 * Ignores its arguments and returns the network URL, so every branch of prepareExecute sets
	 * _httpNetworkUrl before calling it.
	 */
	protected String getHttpCacheUrl(String url, Map<String, Object> params){
		return _httpNetworkUrl;
	}

}
