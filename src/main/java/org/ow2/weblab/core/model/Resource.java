/*
 * Mutable holder of one URI string, null until setUri is called; writeContent takes it together
 * with the content to save.
 */
package org.ow2.weblab.core.model;

/**
 * A resource, named by its URI.
 */
public class Resource {

	/** The URI of the resource. */
	private String uri;

	/**
	 * Returns the uri.
	 * 
	 * @return the uri.
	 */
	public String getUri() {
		return this.uri;
	}

	/**
	 * Sets the uri value.
	 * 
	 * @param uri
	 *           the uri to set.
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}

}
