package com.obdevel.dev.rpc;

import com.obdevel.dev.util.text.StringUtils;

/**
 * The signing key that SimpleRpcClient and SimpleRpcServlet share.
 */
public class SecureSignUtils {

	private static String sign = "";

	private SecureSignUtils() {
	}

	/**
	 * A null key keeps the current one.
	 */
	public static void initSign(String key) {
		if (key != null) {
			sign = key;
		}
	}

	public static String getSign() {
		return sign;
	}

	/**
	 * True when sign is the MD5 of key + "|" + contents, as the client sends it.
	 */
	public static boolean validSign(String secureSign, String contents) {
		// A null signature is false without hashing. Key, "|" and contents are hashed in this
		// order, so both sides must join them the same way.
		return secureSign != null && secureSign.equals(StringUtils.Md5Encode(sign + "|" + contents));
	}
}
