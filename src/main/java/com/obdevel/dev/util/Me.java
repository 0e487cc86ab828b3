/*
 * Static shortcuts for printing to standard output, ending the process, reporting JVM heap figures
 * and appending an exception's stack trace to a log file through FileUtils.
 */
package com.obdevel.dev.util;

import com.obdevel.dev.util.io.FileUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * 控制台输出、进程与异常日志的简化调用
 */
public class Me {

	private Me() {
	}

	public static void println(Object message) {
		System.out.println(message);
	}

	public static void printf(String format, Object... args) {
		System.out.printf(format, args);
	}

	public static void exit(int status) {
		System.exit(status);
	}

	public static String getJVMMemory() {
		Runtime runtime = Runtime.getRuntime();
		// Figures are bytes as Runtime reports them.
		return "free=" + runtime.freeMemory() + ", total=" + runtime.totalMemory() + ", max=" + runtime.maxMemory();
	}

	/**
	 * Appends the time and the stack trace to fileName; a null or empty name writes nothing.
	 */
	public static void writeException(String fileName, Exception e) {
		if (fileName == null || "".equals(fileName)) {
			return;
		}
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		// The date and trace are split by one separator, and newLine adds a second one, so each
		// entry ends its own line; appendContent's boolean result is not checked.
		FileUtils.appendContent(fileName, new Date() + FileUtils.lineSeparator() + w, true);
	}
}
