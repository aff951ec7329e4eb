/*
 * Setters collect url, params, method and an optional body; each setter that changes the request
 * clears _httpPrepared. prepareExecute then derives the network URL, cache URL, POST params and
 * headers once, until the next change. doExecute copies these into the AjaxCallback for AQuery.
 * The cache helpers find their file by the same cache URL, so each of them prepares the request
 * first. Subclasses adapt it through getRootUrl, getRequestParams, getHttpCacheUrl and
 * getResultJson.
 */
package com.lanbenor.framework.protocol;

import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.Transformer;
import com.androidquery.util.AQUtility;
import com.androidquery.util.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lanbenor.framework.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * JSON协议基类：组装请求并经AQuery发送，应答经getResultJson取出JSON后由Gson转成T。
 * 应答按缓存URL存入AQuery的文件缓存；expire的约定与BaseXmlProtocol相同：负数表示不用缓存，
 * 0表示任何时间的缓存都可用，正数表示只用该毫秒数之内的缓存。
 */
@SuppressWarnings("deprecation")
public abstract class BaseProtocol<T> implements Transformer, Constants {
	/**
	 * For the GET and entity branches this URL carries the params as a query string; for a form
	 * POST it is the bare URL.
	 */
	private String								_httpNetworkUrl;											// 请求URL(Get方式时包含参数值）

	/**
	 * Cache key and cache file name. By default it is equal to _httpNetworkUrl.
	 */
	private String								_httpCacheUrl;												// 缓存URL

	private HttpEntity							_httpEntity;												// Entity
	private Map<String, Object>					_httpParams;												// 参数
	private Map<String, String>					_httpHeaders;												// 头参数
	private String								_url;														// URL
	private Map<String, Object>					_params;													// params
	private int									_method;													// 方式
	/**
	 * Cleared by every change to url, params, method or body, so prepareExecute recomputes on the
	 * next use.
	 */
	private boolean								_httpPrepared;												// 是否准备好
	private Class<T>							_clazz;														// 结果类型
	private AjaxCallback<T>						_httpCallback;												// 回调对象

	/**
	 * 构造函数
	 * 
	 * @param clazz 结果类型
	 * @param option option[0]为初始的请求方式，缺省时按有无参数决定
	 */
	public BaseProtocol(Class<T> clazz, int... option){
		_clazz = clazz;
		// METHOD_DETECT becomes a query-string request when there are no params, and a form POST
		// otherwise (see prepareExecute).
		_method = option.length > 0 ? option[0] : AQuery.METHOD_DETECT;
		_httpPrepared = false;
	}

	/**
	 * 设置方式
	 * 
	 * @param method
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public BaseProtocol method(int method){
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
	public BaseProtocol<T> url(String url){
		_url = url;
		_httpPrepared = false;
		return this;
	}

	/**
	 * 设置请求参数
	 * 
	 * @param params
	 * @return
	 */
	public BaseProtocol<T> params(Object... params){
		// Arguments come as name/value pairs. params("id", 5, "page", 2) stores id=5 and page=2. A
		// trailing odd name is skipped, and a repeated name keeps its last value.
		if(params.length < 2){
			return this;
		}

		if(_params == null){
			_params = new HashMap<String, Object>();
		}

		for(int i = 0; i < params.length - 1; i += 2){
			_params.put(params[i].toString(), params[i + 1]);
		}

		_httpPrepared = false;

		return this;
	}

	/**
	 * 设置回调
	 * 
	 * @param callback
	 * @return
	 */
	public BaseProtocol<T> callback(AjaxCallback<T> callback){
		// The callback does not affect the derived URLs, so _httpPrepared is left as it is.
		_httpCallback = callback;
		return this;
	}

	/**
	 * 获得真是的URL地址
	 * 
	 * @return
	 */
	public String getNetworkUrl(){
		prepareExecute();
		return _httpNetworkUrl;
	}

	/**
	 * 取得缓存文件，没有时返回null
	 * 
	 * @return
	 */
	private File getCacheFile(){
		prepareExecute();

		// The persistent cache directory is searched before the default one.
		File cacheFile = AQUtility.getExistedCacheByUrl(AQUtility.getCacheDir(AQUtility.getContext(), AQuery.CACHE_PERSISTENT), _httpCacheUrl);

		if(cacheFile == null){
			cacheFile = AQUtility.getExistedCacheByUrl(AQUtility.getCacheDir(AQUtility.getContext(), AQuery.CACHE_DEFAULT), _httpCacheUrl);
		}

		return cacheFile;
	}

	/**
	 * 取得缓存结果
	 * 
	 * @param expire 负数时不取缓存，0时不论新旧，正数时只取该毫秒数之内的缓存
	 * @return
	 */
	public T getCacheResult(long expire){
		// A negative expiry, a missing file or an expired file all give null here.
		if(isCacheExpired(expire)){
			return null;
		}

		try{
			FileInputStream is = new FileInputStream(getCacheFile());
			byte[] data = AQUtility.toBytes(is);
			// Cached bytes are read as UTF-8 through the same transform used for network replies.
			return transform(_httpCacheUrl, _clazz, "UTF-8", data, null);
		}
		catch(IOException e){
			return null;
		}
	}

	/**
	 * 设置缓存结果：把结果以JSON写入缓存文件
	 * 
	 * @param result
	 * @return 是否写入成功
	 */
	public boolean setCacheResult(T result){
		File cacheFile = getCacheFile();
		if(cacheFile == null){
			// With no existing file, the result is written into the default cache directory under
			// the cache URL.
			cacheFile = AQUtility.getCacheFile(AQUtility.getCacheDir(AQUtility.getContext(), AQuery.CACHE_DEFAULT), _httpCacheUrl);
		}

		FileOutputStream os = null;
		try{
			os = new FileOutputStream(cacheFile);
			// Stores T serialised by Gson, not the raw server reply.
			os.write(new Gson().toJson(result).getBytes("UTF-8"));
			return true;
		}
		catch(IOException e){
			return false;
		}
		finally{
			CommonUtil.close(os);
		}
	}

	/**
	 * 设置缓存过期
	 * 
	 * @param expire 负数时删除缓存；否则把缓存的时间设为该值（0即最旧：任何正数的时效都判为过期，getCacheResult(0)仍可取到）
	 */
	public void setCacheExpired(long expire){
		File cacheFile = getCacheFile();
		if(cacheFile != null){
			if(expire < 0){
				cacheFile.delete();
			}
			else{
				// The value is a timestamp. 0 sets the file's time to the epoch, so any positive
				// expiry then counts as expired.
				cacheFile.setLastModified(expire);
			}
		}
	}

	/**
	 * 判断缓存是否过期
	 * 
	 * @param expire
	 * @return
	 */
	public boolean isCacheExpired(long expire){
		if(expire >= 0){
			File cacheFile = getCacheFile();

			// With expire 60000, a file written 30 s ago gives 30000 <= 60000, so it is fresh; a
			// file written 2 minutes ago is expired. A missing file is always expired.
			if(cacheFile != null && (expire == 0 || System.currentTimeMillis() - cacheFile.lastModified() <= expire)){
				return false;
			}
		}

		return true;
	}

	/**
	 * 是否完成（未执行过也算完成）
	 * 
	 * @return
	 */
	public boolean getFinished(){
		// Null status means the callback has never run. Otherwise AQuery's complete flag decides.
		return _httpCallback == null || _httpCallback.getStatus() == null || _httpCallback.getComplete();
	}

	/**
	 * 执行请求
	 * 
	 * @param aq
	 * @param expire 有值时使用文件缓存：负数时总是请求网络并保存结果，0时有缓存就用，正数时用该毫秒数之内的缓存
	 * @return 上次请求未完成时不发送，返回false
	 */
	public boolean execute(AQuery aq, long... expire){
		// A second call while the first is in flight sends nothing and returns false.
		if(!getFinished()){
			return false;
		}

		if(_httpCallback == null){
			// The same callback object is reused across runs, so getFinished always reflects the
			// latest run.
			_httpCallback = new AjaxCallback<T>();
		}

		if(expire.length > 0){
			// Since the callback is reused, file caching once turned on stays on for later calls
			// that pass no expiry.
			_httpCallback.fileCache(true).expire(expire[0]);
		}

		doExecute(aq, _httpCallback);

		return true;
	}

	/**
	 * 设置内容（可以重载）
	 * 
	 * @param postEntity
	 * @return
	 */
	public BaseProtocol<T> postEntity(HttpEntity postEntity){
		_httpEntity = postEntity;
		if(postEntity != null){
			// A non-null body forces POST. Passing null leaves the method unchanged.
			_method = AQuery.METHOD_POST;
		}
		_httpPrepared = false;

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
	public BaseProtocol<T> postString(String string, String charset, String... contentType){
		StringEntity entity;
		BaseProtocol<T> result = this;

		try{
			// If the charset is unsupported, the exception is swallowed and the body stays as it
			// was.
			entity = new StringEntity(string, charset);
			// The content type is set only when a non-empty one is given. It later becomes a
			// request header in prepareExecute.
			if(contentType.length > 0 && contentType[0] != null && contentType[0].length() > 0){
				entity.setContentType(contentType[0]);
			}
			if(AQUtility.isDebug()){
				Log.d("BaseProtocol", string);
			}
			result = postEntity(entity);
		}
		catch(Exception e){
		}

		return result;
	}

	/**
	 * 应答转换：getResultJson取出JSON，再由Gson转成结果类型；失败时返回null
	 */
	@Override
	public <K> K transform(String url, Class<K> type, String encoding, byte[] data, AjaxStatus status){
		try{
			// Any parse error is logged and gives null, so callbacks see null for both network and
			// format failures.
			return new Gson().fromJson(getResultJson(data, encoding), type);
		}
		catch(Exception e){
			Log.w("BaseProtocol", url, e);
			return null;
		}
	}

	/**
	 * 请求参数变化后，重新准备请求
	 */
	protected void requestInvalidate(){
		_httpPrepared = false;
	}

	/**
	 * 准备好执行
	 */
	protected void prepareExecute(){
		if(_httpPrepared){
			return;
		}
		_httpPrepared = true;

		// Headers are reset on each preparation, and only the entity branch sets them again.
		_httpHeaders = null;

		String url = getRequestUrl();

		Map<String, Object> params = getRequestParams();

		// GET, DELETE, or DETECT without params use a query string. DETECT with params, such as
		// {q: a}, falls through to the form POST branch.
		if(_method == AQuery.METHOD_GET || _method == AQuery.METHOD_DELETE || (_method == AQuery.METHOD_DETECT && params == null)){
			_httpParams = null;
			_httpNetworkUrl = getHttpGetUrl(url, params);
			_httpCacheUrl = getHttpCacheUrl(url, params);
		}
		else if(_httpEntity == null){
			// Form POST: AQuery sends the params as the body, and the URL has no query string.
			_httpParams = params;
			_httpNetworkUrl = url;
			_httpCacheUrl = getHttpCacheUrl(url, params);
		}
		else{
			// Entity POST: the body goes under POST_ENTITY, any params go into the query string,
			// and the entity's content type becomes a header.
			_httpParams = new HashMap<String, Object>();
			_httpParams.put(POST_ENTITY, _httpEntity);
			Header header = _httpEntity.getContentType();
			if(header != null){
				_httpHeaders = new HashMap<String, String>();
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
	protected void doExecute(AQuery aq, AjaxCallback<T> callback){
		prepareExecute();

		if(_httpHeaders != null){
			for(Map.Entry<String, String> head : _httpHeaders.entrySet()){
				callback.header(head.getKey(), head.getValue());
			}
		}

		// networkUrl is the address that is fetched, and url is AQuery's cache key; the
		// transformer routes replies through transform.
		callback.method(_method).networkUrl(_httpNetworkUrl).url(_httpCacheUrl).params(_httpParams).type(_clazz).transformer(this);

		aq.ajax(callback);
	}

	protected String getRootUrl(){
		return null;
	}

	protected String getRequestUrl(){
		// Joins root and relative path with exactly one slash. "a/" with "/b", "a" with "b", and
		// "a/" with "b" all give "a/b". An empty _url gives the root; no root gives _url alone.
		String url = null;
		String rootUrl = getRootUrl();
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

	protected Map<String, Object> getRequestParams(){
		return _params;
	}

	protected String getHttpGetUrl(String url, Map<String, Object> params){
		if(params == null || params.isEmpty()){
			return url;
		}

		StringBuilder builder = new StringBuilder(url);

		// A URL that already has "?" gets "&" before the new params, unless it already ends with
		// "&".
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
			// Blank names are skipped, and a null value gives "name=".
			if(name == null || name.length() == 0){
				continue;
			}
			builder.append(name.trim());
			builder.append('=');
			if(value != null){
				try{
					// Values are trimmed and UTF-8 encoded, so " a b " becomes "a+b".
					builder.append(URLEncoder.encode(value.toString().trim(), "UTF-8"));
				}
				catch(UnsupportedEncodingException e){
				}
			}
			builder.append('&');
		}

		// Removes the last separator, so "u?x=1&" becomes "u?x=1".
		if(builder.charAt(builder.length() - 1) == '&'){
			builder.deleteCharAt(builder.length() - 1);
		}

		return builder.toString();
	}

	/**
	 * 缺省的缓存URL即网络URL，所以调用前须先算出_httpNetworkUrl
	 */
	protected String getHttpCacheUrl(String url, Map<String, Object> params){
		return _httpNetworkUrl;
	}

	/**
	 * 从应答数据中取出JSON（子类可去掉外层结构，出错时抛出异常）
	 */
	protected JsonElement getResultJson(byte[] data, String charset) throws Exception{
		// By default the whole reply is parsed; a null charset means UTF-8.
		return JsonParser.parseString(new String(data, charset == null ? "UTF-8" : charset));
	}

}
