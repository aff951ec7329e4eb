/*
 * Server protocol for the API root, prefixing every path with "/v2" and seeding each instance with
 * client, device, screen and version query parameters, plus a token when one is set. `issueArtile`
 * builds a multipart POST that creates an article from text fields, image files, a cover image and
 * linked app ids.
 */
package com.lanbenor.findapp.protocol;

import android.text.TextUtils;

import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.bean.prot30.Response.ResultIdResponse;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.framework.protocol.BaseProtocol;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class YidumiServerApiV2<T> extends BaseUrlParmProtocol<T> {
	private static final String TAG = TagUtil.getTag(YidumiServerApiV2.class);
	
	public static final int _client = 7;

	public YidumiServerApiV2(Class<T> clazz, int... Options) {
		super(clazz, Options);
		// Adds four pairs; `_cver` is fixed at 1.
		urlParams("_client", _client,
				"_device", GlobalConstants.PhoneModel, "_screen",
				GlobalConstants.PhoneResolution, "_cver",
				1);
		// The token parameter is added only when `device_token` is non-empty.
		if (!TextUtils.isEmpty(GlobalConstants.device_token)) {
			urlParams("_token", GlobalConstants.device_token);
		}
	}

	@Override
	public BaseProtocol<T> url(String url) {
		// For example, `url("/articles")` becomes "/v2/articles".
		return super.url("/v2" + url);
	}

	@Override
	protected String getRootUrl() {
		return GlobalConstants.ServerYzlApi;
	}

	/**
	 * 发布文章
	 * @param title 标题
	 * @param content 内容
	 * @param pics 相册
	 * @param apps 关联应用
	 */
	public static BaseProtocol<ResultIdResponse> issueArtile(
			final String title, final String content, final String[] pics,
			final String surface_plot, final String[] apps) {
		BaseProtocol<ResultIdResponse> p = new YidumiServerApiV2<ResultIdResponse>(
				ResultIdResponse.class).url("/articles");
		Charset utf8_Charset = Charset.forName("UTF-8");
		MultipartEntity mpEntity = new MultipartEntity();
		try {
			// Empty title or content fields are left out; if encoding the title fails, the content
			// part is skipped as well.
			if (!TextUtils.isEmpty(title)) {
				mpEntity.addPart("title", new StringBody(title, utf8_Charset));
			}
			if (!TextUtils.isEmpty(content)) {
				mpEntity.addPart("content",
						new StringBody(content, utf8_Charset));
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		/*
		 * 设置图片
		 */
		if (pics != null && pics.length > 0) {
			// Images are named from p1 upward, so three paths become p1, p2 and p3.
			for (int i = 0; i < pics.length; i++) {
				mpEntity.addPart("p" + (i + 1),
						new FileBody(new File(pics[i])));
			}
		}

		/*
		 * 文章封面图
		 */
		if (!TextUtils.isEmpty(surface_plot)) {
			mpEntity.addPart("coverfigure", new FileBody(new File(surface_plot)));
		}

		// 绑定应用
		if (apps != null && apps.length > 0) {
			StringBuilder sb = new StringBuilder();
			// Only the first five entries are examined and empty ones still count toward the five,
			// so {"a","","b"} gives "a|b"; if every entry is empty, an empty string is sent.
			for (int i = 0; i < apps.length && i < 5 /*最多5个*/; i++) {
				if (TextUtils.isEmpty(apps[i])) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append("|");
				}
				sb.append(apps[i]);
			}
			try {
				mpEntity.addPart("androidAppIds", new StringBody(sb.toString(),
						utf8_Charset));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The multipart body is attached to the protocol, which is then returned to the caller.
		p.postEntity(mpEntity);
		return p;
	}
	
}
