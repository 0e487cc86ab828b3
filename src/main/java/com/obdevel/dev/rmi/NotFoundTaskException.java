/*
 * Checked exception whose default message reports that a task was not found.
 */
package com.obdevel.dev.rmi;

public class NotFoundTaskException extends Exception {
	private static final long serialVersionUID = 7836490961514155036L;

	public NotFoundTaskException() {
		super("The task was not found");
	}

	public NotFoundTaskException(String message) {
		super(message);
	}
}
