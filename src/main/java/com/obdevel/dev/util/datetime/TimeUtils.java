package com.obdevel.dev.util.datetime;

/**
 * 时间工具类
 */
public class TimeUtils {

	private TimeUtils() {
	}

	/**
	 * Sleeps the given number of seconds.
	 */
	public static void sleep(int seconds) {
		try {
			// The long factor keeps large second counts from overflowing int.
			Thread.sleep(seconds * 1000L);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * A duration in milliseconds as hours:minutes:seconds.milliseconds.
	 */
	public static String format(long milliseconds) {
		long seconds = milliseconds / 1000;
		// Example: 3723004 ms is 01:02:03.004. Hours do not wrap at 24, so 90000000 ms is
		// 25:00:00.000.
		return String.format("%02d:%02d:%02d.%03d", seconds / 3600, seconds / 60 % 60, seconds % 60, milliseconds % 1000);
	}
}
