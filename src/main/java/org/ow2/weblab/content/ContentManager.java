/*
 * Holds the one content manager shared by the JVM and the configuration it reads from the
 * classpath. Callers take the instance from getInstance, then call writeContent and readContent,
 * which forward to the abstract saveContent and two-argument readContent that a subclass
 * implements. getPropertyValue loads the configuration file once and caches it, and it caches an
 * empty configuration when the file is absent. Both static fields are touched only inside
 * synchronized static methods, so the class lock guards them.
 */
package org.ow2.weblab.content;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Properties;

import org.ow2.weblab.core.extended.exception.WebLabCheckedException;
import org.ow2.weblab.core.extended.exception.WebLabUncheckedException;
import org.ow2.weblab.core.model.Resource;

/**
 * Base of the content managers, which save contents and read them back. Their configuration is the properties file contentManager.properties at the root of
 * the classpath.
 */
public abstract class ContentManager {

	/** Name of the configuration file, at the root of the classpath. */
	public static final String CONFIGURATION_FILE = "contentManager.properties";

	/** The configuration, read on first use. */
	private static Properties configuration;

	/** The content manager in use, created on first use. */
	private static ContentManager instance;

	/**
	 * Returns the content manager created from the configuration: a WebDAVContentManager, the same one at every call.
	 * 
	 * @return the content manager.
	 */
	public static synchronized ContentManager getInstance() {
		// The instance is created on the first call under the class lock, so concurrent first
		// calls still share one manager, as createsFromConfiguration checks with assertSame.
		if (instance == null) {
			instance = new WebDAVContentManager();
		}
		return instance;
	}

	/**
	 * Saves the content associated with the given resource.
	 * 
	 * @param content
	 *           the stream to save.
	 * @param res
	 *           the resource on which to save the content.
	 * @return the URI where the content has been saved.
	 * @throws WebLabCheckedException
	 *            if something goes wrong while saving the content.
	 */
	public URI writeContent(InputStream content, Resource res) throws WebLabCheckedException {
		// The public entry only forwards, so callers depend on ContentManager and never on the
		// concrete storage.
		return this.saveContent(content, res);
	}

	/**
	 * Reads a content.
	 * 
	 * @param uri
	 *           the URI where the content is stored.
	 * @return the file which contains the content.
	 * @throws WebLabCheckedException
	 *            if something goes wrong while reading the content.
	 */
	public File readContent(URI uri) throws WebLabCheckedException {
		// The resource passed on is null, so a subclass's readContent must work from the URI
		// alone.
		return this.readContent(null, uri);
	}

	/**
	 * Returns the value of a key in the configuration.
	 * 
	 * @param key
	 *           the key to read.
	 * @param defaultValue
	 *           the value returned when the key, or the configuration file, is absent.
	 * @return the value of the key, or defaultValue.
	 */
	public static synchronized String getPropertyValue(String key, String defaultValue) {
		if (configuration == null) {
			final Properties read = new Properties();
			try (InputStream stream = ContentManager.class.getClassLoader().getResourceAsStream(CONFIGURATION_FILE)) {
				// A missing file is not an error: the configuration stays empty and every lookup
				// returns its default value.
				if (stream != null) {
					read.load(stream);
				}
			} catch (final IOException cause) {
				// The checked IOException becomes unchecked so callers of getPropertyValue need
				// not declare it; configuration is still null here, so the next call tries the
				// load again.
				throw new WebLabUncheckedException("Cannot read configuration [" + CONFIGURATION_FILE + "]: " + cause.getMessage());
			}
			configuration = read;
		}
		return configuration.getProperty(key, defaultValue);
	}

	/**
	 * Saves the content associated with the given resource.
	 * 
	 * @param content
	 *           the stream to save.
	 * @param res
	 *           the resource on which to save the content.
	 * @return the URI where the content has been saved.
	 * @throws WebLabCheckedException
	 *            if something goes wrong while saving the content.
	 */
	protected abstract URI saveContent(InputStream content, Resource res) throws WebLabCheckedException;

	/**
	 * Reads a content.
	 * 
	 * @param res
	 *           the resource which is associated to the content.
	 * @param destUri
	 *           the URI where the content is stored.
	 * @return the file which contains the content.
	 * @throws WebLabCheckedException
	 *            if something goes wrong while reading the content.
	 */
	protected abstract File readContent(Resource res, URI destUri) throws WebLabCheckedException;

	/**
	 * Copies the whole input into the output. Neither stream is closed.
	 * 
	 * @param input
	 *           the stream to read.
	 * @param output
	 *           the stream to write.
	 * @throws IOException
	 *            if reading or writing fails.
	 */
	protected void writeStream(InputStream input, OutputStream output) throws IOException {
		// transferTo copies until end of stream and returns the byte count, which this method
		// drops.
		input.transferTo(output);
	}

}
