package com.obdevel.dev.util.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件工具类
 */
public class FileUtils {

	private FileUtils() {
	}

	public static String lineSeparator() {
		return System.getProperty("line.separator");
	}

	/**
	 * Appends UTF-8 text, then a line separator when newLine is true.
	 */
	public static boolean appendContent(String file, String content, boolean newLine) {
		Writer writer = null;
		try {
			// Append mode creates the file if it is missing and keeps its existing text. The text
			// is always UTF-8.
			writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			writer.write(content);
			if (newLine) {
				writer.write(lineSeparator());
			}
			return true;
		} catch (IOException e) {
			// Any open or write failure gives false. The writer is closed either way.
			return false;
		} finally {
			try {
				if (writer != null) writer.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The file's UTF-8 lines; an empty list when it can't be read.
	 */
	public static List<String> getLines(String file) {
		return getLines(file, "UTF-8");
	}

	/**
	 * The file's lines in the given charset; an empty list when it can't be read.
	 */
	public static List<String> getLines(String file, String charSet) {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = null;
		try {
			// An unknown charset name throws an IOException subtype, so it too gives an empty
			// list.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charSet));
			String line;
			// readLine strips "\n", "\r\n" and "\r", so the lines carry no separators.
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
			}
		}
		// A read error part way through returns the lines read before it.
		return lines;
	}
}
