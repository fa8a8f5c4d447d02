/*
 * Checked failure that callers of writeContent and readContent must handle; the two-argument
 * constructor keeps the underlying exception as the cause, which
 * refusesSavingWithoutRightCredentials inspects with getCause.
 */
package org.ow2.weblab.core.extended.exception;

/**
 * Checked exception thrown when a content cannot be saved or read.
 */
public class WebLabCheckedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *           what went wrong.
	 */
	public WebLabCheckedException(String message) {
		super(message);
	}

	/**
	 * @param message
	 *           what went wrong.
	 * @param cause
	 *           the exception that caused it.
	 */
	public WebLabCheckedException(String message, Throwable cause) {
		super(message, cause);
	}

}
