package com.obdevel.dev.util.lang;

import java.util.Arrays;

/**
 * 字节数组工具类
 */
public class ByteUtils {

	private ByteUtils() {
	}

	/**
	 * A copy of up to length bytes from start, cut at the array's end; null for a null array or a
	 * negative start or length.
	 */
	public static byte[] subBytes(byte[] bytes, int start, int length) {
		if (bytes == null || start < 0 || length < 0) {
			return null;
		}
		// A start past the end gives an empty array, not null. Example: 5 bytes, start 3, length
		// 10 gives 2 bytes.
		int from = Math.min(start, bytes.length);
		return Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + length));
	}

	public static boolean bytesEquals(byte[] a, byte[] b) {
		// Two nulls count as equal; a single null does not.
		return Arrays.equals(a, b);
	}

	/**
	 * First index of target at or after from, -1 when absent.
	 */
	public static int indexOfBytes(byte[] source, byte[] target, int from) {
		if (source == null || target == null) {
			return -1;
		}
		// A negative from counts as 0. The bound stops i where target still fits, so source[i + j]
		// stays in range. An empty target matches at the first index tried.
		for (int i = Math.max(from, 0); i <= source.length - target.length; i++) {
			int j = 0;
			while (j < target.length && source[i + j] == target[j]) {
				j++;
			}
			if (j == target.length) {
				return i;
			}
		}
		return -1;
	}
}
