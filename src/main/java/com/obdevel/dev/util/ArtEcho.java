package com.obdevel.dev.util;

/**
 * 控制台步骤输出
 */
public class ArtEcho {

	private static final int WIDTH = 64;

	private ArtEcho() {
	}

	/**
	 * Prints the step padded with dots and no line break, so the status printed next ends the line.
	 */
	public static void echo(String step) {
		StringBuilder buffer = new StringBuilder(step).append(' ');
		// Example: "Load" becomes "Load " plus 59 dots, 64 characters, then a space. A step of 63
		// characters or more gets no dots.
		while (buffer.length() < WIDTH) {
			buffer.append('.');
		}
		System.out.print(buffer.append(' '));
		// Flushed because text printed without a line break may stay buffered.
		System.out.flush();
	}
}
