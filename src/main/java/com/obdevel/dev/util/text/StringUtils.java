package com.obdevel.dev.util.text;

import java.security.MessageDigest;
import java.util.List;

/**
 * 字符串工具类
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * Whole number from the trimmed text; 0 for null or text that is not a number.
	 */
	public static int intVal(Object value) {
		if (value == null) {
			return 0;
		}
		try {
			// Example: " 42 " gives 42, while "4.2" and values beyond the int range give 0.
			return Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * "" for null, otherwise toString().
	 */
	public static String strVal(Object value) {
		return value == null ? "" : value.toString();
	}

	public static String join(String separator, List<String> list) {
		StringBuilder buffer = new StringBuilder();
		// An empty list gives "". A null element is written as "null".
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				buffer.append(separator);
			}
			buffer.append(list.get(i));
		}
		return buffer.toString();
	}

	public static String repeatStr(String str, int count) {
		StringBuilder buffer = new StringBuilder();
		// A count of zero or less gives "".
		for (int i = 0; i < count; i++) {
			buffer.append(str);
		}
		return buffer.toString();
	}

	/**
	 * 32 lowercase hex digits of the MD5 of the UTF-8 bytes.
	 */
	public static String Md5Encode(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder buffer = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes exactly two digits, so the result is always 32 characters.
				buffer.append(String.format("%02x", b & 0xff));
			}
			return buffer.toString();
		} catch (Exception e) {
			// A null string also ends here, since its NullPointerException is caught and wrapped.
			throw new IllegalStateException(e);
		}
	}
}
