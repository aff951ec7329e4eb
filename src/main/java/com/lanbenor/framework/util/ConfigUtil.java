/*
 * Loads the config.properties asset once into a lazily built singleton and answers lookups from
 * it, replacing each {NAME} placeholder with the System property of that name. getNumber and
 * getBoolean read through getProperty, so they see the expanded values. A failed load is only
 * printed, which leaves the properties empty, so every lookup falls back to its default.
 */
package com.lanbenor.framework.util;

import com.androidquery.util.AQUtility;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 配置信息：读取assets下的config.properties。值和缺省值中的{NAME}用同名的System属性替换，
 * 没有该属性时保留原样。首次getInstance须在AQUtility.setContext之后。
 */
public class ConfigUtil {
	private static final String CONFIG_FILE = "config.properties";

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");

	private static ConfigUtil instance;

	private final Properties properties = new Properties();

	private ConfigUtil() {
		InputStream is = null;
		try {
			is = AQUtility.getContext().getAssets().open(CONFIG_FILE);
			// A UTF-8 reader lets the file hold non-Latin text directly, which load(InputStream)
			// would read as ISO-8859-1.
			properties.load(new InputStreamReader(is, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			CommonUtil.close(is);
		}
	}

	public static synchronized ConfigUtil getInstance() {
		if (instance == null) {
			instance = new ConfigUtil();
		}
		return instance;
	}

	/**
	 * 取得配置值，没有时返回null
	 */
	public String getProperty(String key) {
		return getProperty(key, null);
	}

	/**
	 * 取得配置值，没有时返回缺省值
	 */
	public String getProperty(String key, String def) {
		// def is used when the key is absent, so placeholders in a default are expanded as well.
		String value = properties.getProperty(key, def);
		if (value == null) {
			return null;
		}

		Matcher matcher = PLACEHOLDER.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String replacement = System.getProperty(matcher.group(1));
			// quoteReplacement keeps any $ or \ literal. With no HOME property, "{HOME}/x" puts
			// back the matched group and stays "{HOME}/x".
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 取得数值，没有或不是数值时返回缺省值
	 */
	public long getNumber(String key, long def) {
		String value = getProperty(key);
		if (value == null) {
			return def;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * 取得布尔值（true/false），没有时返回缺省值
	 */
	public boolean getBoolean(String key, boolean def) {
		String value = getProperty(key);
		if (value == null) {
			return def;
		}
		// Any text other than "true", ignoring case, gives false rather than def.
		return Boolean.parseBoolean(value.trim());
	}
}
