/*
 * Checked exception for a task name that may not be used, with a default message.
 */
package com.obdevel.dev.rmi;

public class IllegalTaskException extends Exception {
	private static final long serialVersionUID = -5785717770865681836L;

	public IllegalTaskException() {
		super("The task name is illegal");
	}

	public IllegalTaskException(String message) {
		super(message);
	}
}
