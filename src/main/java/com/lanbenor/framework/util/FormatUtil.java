/*
 * Formats dates, decimals and byte counts as strings. The decimal and size formatters truncate
 * rather than round. They take the float's text, append ten zeros, and cut after the wanted number
 * of characters past the point. Size formatting picks the largest 1024-based unit the value
 * reaches.
 */
package com.lanbenor.framework.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatUtil {
	private static final long Kilobytes = 1024L;
	private static final long Megabytes = 1048576L;
	private static final long Gigabytes = 1073741824L;
	
	/**
	 * A missing or null pattern means "yyyy-MM-dd HH:mm:ss", and a null date means now. A new
	 * formatter is made on each call, in the default locale and time zone.
	 */
	public static String formatTime(Date date, String ...formatString) {
		String format = formatString.length != 0 && formatString[0] != null ? formatString[0] : "yyyy-MM-dd HH:mm:ss";
		date = date != null ? date : new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}
	
	public static String formatTime(long milliseconds, String ...formatString) {
		Date date = new Date(milliseconds);
		return formatTime(date, formatString);
	}
	
	public static String formatCurrentTime(String ...formatString) {
		return formatTime(null, formatString);
	}
	
	/**
	 * ilen counts the point plus the digits kept, with a default of 2 digits; a precision of 0 or
	 * less drops the point too. Example: 3.14159f with 2 gives substring(0, 1 + 3) = "3.14", and
	 * 2.999f gives "2.99".
	 */
	public static String formatDecimal(float number, int ...precision) {
		int ilen = 2;
		if (precision.length > 0) {
			ilen = precision[0];
		}
		if (ilen <= 0) {
			ilen = 0;
		} else {
			ilen += 1;
		}
		String result = Float.toString(number);
		// Float.toString uses exponent form for large or small values. Example: "1.0E10" becomes
		// "10000000000" and then gets ".0", so a point always exists for the cut.
		if (result.indexOf('E') >= 0) {
			result = new BigDecimal(result).toPlainString();
			if (result.indexOf('.') < 0) {
				result += ".0";
			}
		}
		result = result + "0000000000";
		result = result.substring(0, result.indexOf('.') + ilen);
		return result;
	}
	
	/**
	 * The precision arguments are indexed per unit: [0] for GB, [1] for MB falling back to [0],
	 * and [2] for KB falling back to [1] then [0]. Example: 1536 with defaults gives "1.5" plus
	 * zeros, cut to "1.50KB". Values under 1024 are plain bytes, and negative values give "".
	 */
	public static String formatLength(long length, int ...precision) {
		int ilen = 2;
		String result;
		if (length >= Gigabytes) {
			if (precision.length > 0) {
				ilen = precision[0];
			}
			if (ilen > 0) {
				ilen += 1;
			} else {
				ilen = 0;
			}
			result = length / (float) Gigabytes + "0000000000";
			result = result.substring(0, result.indexOf('.') + ilen) + "GB";
		} else if (length >= Megabytes) {
			if (precision.length > 1) {
				ilen = precision[1];
			} else if (precision.length > 0) {
				ilen = precision[0];
			}
			if (ilen > 0) {
				ilen += 1;
			} else {
				ilen = 0;
			}
			result = length / (float) Megabytes + "0000000000";
			result = result.substring(0, result.indexOf('.') + ilen) + "MB";
		} else if (length >= Kilobytes) {
			if (precision.length > 2) {
				ilen = precision[2];
			} else if (precision.length > 1) {
				ilen = precision[1];
			} else if (precision.length > 0) {
				ilen = precision[0];
			}
			if (ilen > 0) {
				ilen += 1;
			} else {
				ilen = 0;
			}
			result = length / (float) Kilobytes + "0000000000";
			result = result.substring(0, result.indexOf('.') + ilen) + "KB";
		} else if (length >= 0) {
			result = Long.toString(length) + "B";
		} else {
			result = "";
		}
		return result;
	}
	
	/**
	 * When the integer part has fewer than lensint digits, pos becomes lensint + 1, so the point
	 * and some decimals are kept; otherwise only the integer part is kept. With lensint 3: 1536
	 * gives "1.50KB", 15360000 (14.6484375 MB) gives "14.6MB", and 204800 gives "200KB".
	 */
	public static String formatLengthOfDigit(long length, int lensint) {
		String result;
		if (length >= Gigabytes) {
			result = length / (float) Gigabytes + "0000000000";
			int pos = result.indexOf('.');
			if (pos < lensint) {
				pos += lensint + 1 - pos;
			}
			result = result.substring(0, pos) + "GB";
		} else if (length >= Megabytes) {
			result = length / (float) Megabytes + "0000000000";
			int pos = result.indexOf('.');
			if (pos < lensint) {
				pos += lensint + 1 - pos;
			}
			result = result.substring(0, pos) + "MB";
		} else if (length >= Kilobytes) {
			result = length / (float) Kilobytes + "0000000000";
			int pos = result.indexOf('.');
			if (pos < lensint) {
				pos += lensint + 1 - pos;
			}
			result = result.substring(0, pos) + "KB";
		} else if (length >= 0) {
			result = Long.toString(length) + "B";
		} else {
			result = "";
		}
		return result;
	}
}
