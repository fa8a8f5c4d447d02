/*
 * Runtime failure that carries only a message and keeps no cause; getPropertyValue throws it when
 * the configuration file cannot be read.
 */
package org.ow2.weblab.core.extended.exception;

/**
 * Unchecked exception thrown when a content manager cannot be used at all, such as for a wrong configuration.
 */
public class WebLabUncheckedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *           what went wrong.
	 */
	public WebLabUncheckedException(String message) {
		super(message);
	}

}
