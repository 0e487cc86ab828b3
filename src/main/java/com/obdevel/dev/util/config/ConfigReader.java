package com.obdevel.dev.util.config;

import com.obdevel.dev.util.io.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * 配置文件读取器: "key=value" lines; blank lines and "#" comments are skipped.
 */
public class ConfigReader {

	private String charSet = "UTF-8";
	private String path;
	private List<String> lines = new ArrayList<String>();
	/**
	 * True after set, until a successful close or the next open.
	 */
	private boolean isModified = false;

	public void setCharacterEncoding(String charSet) {
		this.charSet = charSet;
	}

	/**
	 * Reads the file; a file that can't be read leaves the reader empty.
	 */
	public void open(String path) {
		this.path = path;
		// Replaces any earlier lines and drops changes that were not saved.
		lines = FileUtils.getLines(path, charSet);
		isModified = false;
	}

	/**
	 * The trimmed value of key, null when absent.
	 */
	public String get(String key) {
		int i = indexOf(key);
		// Only the first "=" splits, so "url=a=b" yields "a=b".
		return i < 0 ? null : lines.get(i).substring(lines.get(i).indexOf('=') + 1).trim();
	}

	/**
	 * Changes the line of key, or adds one.
	 */
	public void set(String key, String value) {
		int i = indexOf(key);
		if (i < 0) {
			// The value is stored as given; only get trims. A new key is appended at the end.
			lines.add(key + "=" + value);
		} else {
			// Only the first line with the key changes. Later duplicates stay.
			lines.set(i, key + "=" + value);
		}
		isModified = true;
	}

	/**
	 * Writes the file back when something was set, keeping its other lines and comments.
	 */
	public void close() {
		// A reader with no changes never touches the file.
		if (!isModified) {
			return;
		}
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(path), charSet);
			for (String line : lines) {
				// Lines are written with the platform separator, whatever the file used before.
				writer.write(line + System.getProperty("line.separator"));
			}
			// Cleared only after every line is written, so a failed write leaves the changes
			// pending for a later close.
			isModified = false;
		} catch (IOException e) {
		} finally {
			try {
				if (writer != null) writer.close();
			} catch (IOException e) {
			}
		}
	}

	private int indexOf(String key) {
		for (int i = 0; i < lines.size(); i++) {
			// Lines are trimmed, so an indented "#" still marks a comment and spaces around a key
			// are ignored. Keys match case-sensitively, and the first match wins.
			String line = lines.get(i).trim();
			int pos = line.indexOf('=');
			if (line.startsWith("#") || pos < 0) {
				continue;
			}
			if (line.substring(0, pos).trim().equals(key)) {
				return i;
			}
		}
		return -1;
	}
}
