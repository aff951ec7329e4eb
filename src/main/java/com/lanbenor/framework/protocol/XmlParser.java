/*
 * Contract for turning an XML input stream into a result object.
 */
package com.lanbenor.framework.protocol;

import java.io.InputStream;

/**
 * XML解析器接口
 * 
 * 
 */
public interface XmlParser {

	public Object parse(InputStream in);

}
