package org.ow2.weblab.content;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.client.methods.PutMethod;
import org.ow2.weblab.core.extended.exception.WebLabCheckedException;
import org.ow2.weblab.core.extended.exception.WebLabUncheckedException;
import org.ow2.weblab.core.model.Resource;

/**
 * 
 *         This Content Manager can store Contents at a given URI. It uses the URI of the resource which contains the Content in order to generate the name associated to the content.
 *           <ul>
 *           <li>tmpFolder<BR>
 *           (optional) Set the local folder where the contents read from WebDAV are temporarily written.</li>
 *           <li>host<BR>
 *           Set the path to the WebDAV server where all the contents will be stored.</li>
 *           <li>timeout<BR>
 *           (optional) Set the socket timeout (SO_TIMEOUT) in milliseconds to be used when retrieving a connection from the HttpConnectionManager.</li>
 *           <li>maxHostConnections<BR>
 *           (optional) Set the maximum number of connections allowed per host (used with the MultiThreadedHttpConnectionManager).</li>
 *           <li>username<BR>
 *           The username to connect to the WebDAV server</li>
 *           <li>password<BR>
 *           The password to connect to the WebDAV server</li>
 *           </ul>
 * 
 */
public class WebDAVContentManager extends ContentManager {

	/** Logger. */
	public static Log logger = LogFactory.getLog(WebDAVContentManager.class);

	/** Constant key to read the webdav tmp folder path from configuration. */
	public static final String WEBDAV_TMP_FOLDER_PATH = "webdav.tmpFolder";

	/** Constant key to read the webdav host string from configuration. */
	public static final String WEBDAV_HOST = "webdav.host";

	/** Constant key to read the webdav timeout string from configuration. */
	public static final String WEBDAV_TIMEOUT = "webdav.timeout";

	/** Constant key to read the webdav maxHostConnections string from configuration. */
	public static final String WEBDAV_MAXHOSTCONNECTIONS = "webdav.maxHostConnections";

	/** Constant key to read the webdav password string from configuration. */
	public static final String WEBDAV_PASSWORD = "webdav.password";

	/** Constant key to read the webdav username string from configuration. */
	public static final String WEBDAV_USERNAME = "webdav.username";

	/** Local folder where contents read from WebDAV are temporarily written. */
	private String webdavTmpFolder;

	/** Location that we store contents in. */
	private String webdavHost;

	/** Socket timeout in milliseconds. */
	private int webdavTimeOut;

	/** Maximum number of connections per host. */
	private int webdavMaxHostConnections;

	/** The WebDAV username. */
	private String webdavUserName;

	/** The WebDAV password. */
	private String webdavPassword;

	/** The temp folder as a file used to move the temporarily downloaded files from WebDAV. */
	private File tmpFolder;

	/**
	 * Constructor initialising from parameters in preferences.
	 */
	protected WebDAVContentManager() {

		// Location of the temporary folder.
		this.setWebdavTmpFolder(ContentManager.getPropertyValue(WEBDAV_TMP_FOLDER_PATH, "/tmp"));
		logger.info(WEBDAV_TMP_FOLDER_PATH + '=' + this.webdavTmpFolder);

		// Location of the WebDAV server.
		this.webdavHost = ContentManager.getPropertyValue(WEBDAV_HOST, null);
		// A configured host always ends with '/', so that saveContent can append a content name directly.
		if (this.webdavHost != null && !this.webdavHost.endsWith("/")) {
			this.webdavHost += '/';
		}
		logger.info(WEBDAV_HOST + '=' + this.webdavHost);

		// The different WebDAV connection parameters.
		this.webdavTimeOut = Integer.parseInt(ContentManager.getPropertyValue(WEBDAV_TIMEOUT, "30000"));
		// Both values must be integer strings, or parseInt throws NumberFormatException and
		// construction fails. The defaults are 30000 ms and 20 connections per host.
		this.webdavMaxHostConnections = Integer.parseInt(ContentManager.getPropertyValue(WEBDAV_MAXHOSTCONNECTIONS, "20"));

		// The WebDAV credentials.
		this.webdavUserName = ContentManager.getPropertyValue(WEBDAV_USERNAME, null);
		this.webdavPassword = ContentManager.getPropertyValue(WEBDAV_PASSWORD, null);
		// Only the user name is logged. The password value never reaches the log.
		logger.info(WEBDAV_USERNAME + '=' + this.webdavUserName + " and " + WEBDAV_PASSWORD + " is set.");
	}

	/**
	 * Initialize a new HttpClient able to communicate with the WebDAV server. This client is configured thanks to the constructor parameters.
	 * 
	 * @return the new HttpClient.
	 * @throws WebLabCheckedException
	 *             if an HttpClient cannot be initiated.
	 */
	private HttpClient initWebDAVClient() throws WebLabCheckedException {
		if (this.webdavTmpFolder == null) {
			throw new WebLabCheckedException("Cannot initiate WebDAV host: tmpFolder value is null");
		}
		if (this.webdavHost == null) {
			throw new WebLabCheckedException("Cannot initiate WebDAV host: host value is null");
		}

		/*
		 * Add the host in the configuration.
		 */
		final HostConfiguration hostConfig = new HostConfiguration();
		hostConfig.setHost(this.webdavHost);

		/*
		 * Connection parameters.
		 */
		HttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = new HttpConnectionManagerParams();
		// The connection limit is bound to this host configuration, which is the one given to the
		// client below.
		params.setMaxConnectionsPerHost(hostConfig, this.webdavMaxHostConnections);
		// The socket timeout is in milliseconds.
		params.setSoTimeout(this.webdavTimeOut);
		connectionManager.setParams(params);
		HttpClient clnt = new HttpClient(connectionManager);

		/*
		 * Credentials.
		 */
		if (this.webdavUserName != null && this.webdavPassword != null) {
			Credentials creds = new UsernamePasswordCredentials(this.webdavUserName, this.webdavPassword);
			// AuthScope.ANY makes the credentials answer a challenge from any host, port or realm.
			clnt.getState().setCredentials(AuthScope.ANY, creds);
			clnt.setHostConfiguration(hostConfig);
		} else {
			throw new WebLabCheckedException("Cannot initiate WebDAV host: user and/or password value is null");
		}

		return clnt;
	}

	/**
	 * Saves the content associated with the given resource by writing it on WebDAV.
	 * 
	 * @param content
	 *           the stream to write on WebDAV.
	 * @param res
	 *           the resource on which to save the content.
	 * @return the URI where the content has been saved.
	 * @throws WebLabCheckedException
	 *            if something goes wrong while saving the content.
	 */
	@Override
	protected URI saveContent(InputStream content, Resource res) throws WebLabCheckedException {
		logger.debug("Saving content on WebDAV host [" + this.webdavHost + "]");

		HttpClient clnt = null;
		// A new client is built for every call, under the lock on this manager, because it reads
		// the configuration fields that the protected setters can change.
		synchronized (this) {
			clnt = this.initWebDAVClient();
		}
		PutMethod put = null;

		try {
			URI destURI = new URI(this.webdavHost + ContentUtil.SHA1(res.getUri().getBytes()) + '@' + System.currentTimeMillis());
			put = new PutMethod(destURI.toString());
			put.setRequestEntity(new InputStreamRequestEntity(content));

			// executeMethod runs while holding the lock on this manager, so only one PUT or GET
			// goes through this instance at a time, whatever the per-host connection limit allows.
			synchronized (this) {
				clnt.executeMethod(put);
			}

			// checkSuccess throws DavException when the PUT status is not a success, so no URI is
			// returned for a rejected upload.
			put.checkSuccess();
			return destURI;
		} catch (final FileNotFoundException cause) {
			throw new WebLabCheckedException("Cannot save content: file [" + content + "] is not found.", cause);
		} catch (final HttpException cause) {
			throw new WebLabCheckedException("Cannot save content: PUT method failure for resource [" + res.getUri() + "] on WebDAV server [" + this.webdavHost
					+ "]", cause);
		} catch (final IOException cause) {
			throw new WebLabCheckedException("Cannot save content: I/O error while writing content for resource [" + res.getUri() + "] on WebDAV server ["
					+ this.webdavHost + "]", cause);
		} catch (final URISyntaxException cause) {
			throw new WebLabCheckedException("Cannot save content: [" + this.webdavHost + res.hashCode() + "] is an invalid URI.", cause);
		} catch (final DavException cause) {
			/*
			 * The server did not answer the PUT with a success status.
			 */
			throw new WebLabCheckedException("WebDAV error while saving [" + this.webdavHost + res.hashCode() + "].", cause);
		} finally {
			// The connection is released, then the connection manager built for this call is shut down, which closes it.
			if (put != null) {
				put.releaseConnection();
			}
			((MultiThreadedHttpConnectionManager) clnt.getHttpConnectionManager()).shutdown();
		}
	}

	/**
	 * Reads a content from WebDAV server.
	 * 
	 * @param res
	 *           the resource which is associated to the content. Not used. Can be null.
	 * @param destUri
	 *           the URI where the content is stored.
	 * @return the file which contains the content.
	 * @throws WebLabCheckedException
	 *            if something goes wrong while reading the content.
	 */
	@Override
	protected File readContent(Resource res, URI destUri) throws WebLabCheckedException {

		/*
		 * Check that the URI is managed by this manager.
		 */
		final String hostPrefix = this.webdavHost == null || this.webdavHost.endsWith("/") ? this.webdavHost : this.webdavHost + '/';
		if (hostPrefix == null || !destUri.toString().startsWith(hostPrefix)) {
			throw new WebLabCheckedException("Cannot read content [" + destUri + "]. The host is unknown.");
		}
		logger.debug("Getting content [" + destUri + "] from WebDAV.");

		HttpClient clnt = null;
		synchronized (this) {
			clnt = this.initWebDAVClient();
		}
		File out = null;

		InputStream inStream = null;
		OutputStream outStream = null;
		GetMethod get = null;
		boolean copied = false;

		try {
			// The temporary file is named "webDAV<n>.content" inside the checked temp folder and
			// is created before the request is sent.
			out = File.createTempFile("webDAV", ".content", this.tmpFolder);

			get = new GetMethod(destUri.toString());

			synchronized (this) {
				clnt.executeMethod(get);
			}

			// Only 200 is accepted. Any other status, including other 2xx codes, fails the read
			// before the body is copied.
			if (get.getStatusCode() != HttpStatus.SC_OK) {
				throw new WebLabCheckedException("Cannot read content: GET method failure for content [" + destUri + "] : " + get.getStatusCode() + " '"
						+ get.getStatusText() + "'");
			}

			inStream = get.getResponseBodyAsStream();
			outStream = new BufferedOutputStream(new FileOutputStream(out));

			// The response body is copied into the temporary file with the helper inherited from
			// ContentManager.
			writeStream(inStream, outStream);
			copied = true;
		} catch (final HttpException cause) {
			throw new WebLabCheckedException("Cannot read content: GET method failure for content [" + destUri + "] on WebDAV server [" + this.webdavHost + "]",
					cause);
		} catch (final IOException cause) {
			throw new WebLabCheckedException("Cannot read content: I/O error while copying [" + destUri + "] from WebDAV server [" + this.webdavHost
					+ "] to local File [" + out + "].", cause);
		} finally {
			// The input stream is closed before the output stream.
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
			} catch (final IOException cause) {
				// An exception thrown here replaces any exception already leaving the try block.
				throw new WebLabCheckedException("Cannot read content: I/O error while closing stream after reading content on WebDAV.", cause);
			} finally {
				// The connection is released, an unread body included, then the connection manager built
				// for this call is shut down, which closes it.
				if (get != null) {
					get.releaseConnection();
				}
				((MultiThreadedHttpConnectionManager) clnt.getHttpConnectionManager()).shutdown();
				// A failed read leaves no temporary file behind.
				if (!copied && out != null) {
					out.delete();
				}
			}

		}
		return out;
	}

	/**
	 * Returns the webdavTmpFolder.
	 * 
	 * @return the webdavTmpFolder.
	 */
	public String getWebdavTmpFolder() {
		return this.webdavTmpFolder;
	}

	/**
	 * Sets the webdavTmpFolder value.
	 * 
	 * @param webdavTmpFolder
	 *           the webdavTmpFolder to set.
	 */
	protected void setWebdavTmpFolder(String webdavTmpFolder) {
		this.webdavTmpFolder = webdavTmpFolder;

		logger.info(WEBDAV_TMP_FOLDER_PATH + '=' + this.webdavTmpFolder);

		this.tmpFolder = new File(this.webdavTmpFolder);

		// mkdirs also creates missing parent folders. Its result is not used, so the checks below
		// decide whether the folder is usable.
		if (!this.tmpFolder.exists()) {
			this.tmpFolder.mkdirs();
		}

		/*
		 * Ensure that the folder can be used for the manager.
		 */
		if (!this.tmpFolder.exists()) {
			// This setter runs in the constructor, so an unusable folder makes construction fail
			// with an unchecked exception.
			throw new WebLabUncheckedException("Content folder [" + this.tmpFolder + "] does not exists or is not readable.");
		}

		if (!this.tmpFolder.canWrite()) {
			throw new WebLabUncheckedException("Cannot write in content folder [" + this.tmpFolder + "].");
		}

		// canWrite is also true for a writable plain file, so this check is what rejects a path
		// that names a file.
		if (this.tmpFolder.isFile()) {
			throw new WebLabUncheckedException("Content folder [" + this.tmpFolder + "] is a File instead of a directory.");
		}
	}

	/**
	 * Returns the webdavHost.
	 * 
	 * @return the webdavHost.
	 */
	public String getWebdavHost() {
		return this.webdavHost;
	}

	/**
	 * Sets the webdavHost value.
	 * 
	 * @param webdavHost
	 *           the webdavHost to set.
	 */
	protected void setWebdavHost(String webdavHost) {
		this.webdavHost = webdavHost;
	}

	/**
	 * Returns the webdavTimeOut.
	 * 
	 * @return the webdavTimeOut.
	 */
	public int getWebdavTimeOut() {
		return this.webdavTimeOut;
	}

	/**
	 * Sets the webdavTimeOut value.
	 * 
	 * @param webdavTimeOut
	 *           the webdavTimeOut to set.
	 */
	protected void setWebdavTimeOut(int webdavTimeOut) {
		this.webdavTimeOut = webdavTimeOut;
	}

	/**
	 * Returns the webdavMaxHostConnections.
	 * 
	 * @return the webdavMaxHostConnections.
	 */
	public int getWebdavMaxHostConnections() {
		return this.webdavMaxHostConnections;
	}

	/**
	 * Sets the webdavMaxHostConnections value.
	 * 
	 * @param webdavMaxHostConnections
	 *           the webdavMaxHostConnections to set.
	 */
	protected void setWebdavMaxHostConnections(int webdavMaxHostConnections) {
		this.webdavMaxHostConnections = webdavMaxHostConnections;
	}

	/**
	 * Returns the webdavUserName.
	 * 
	 * @return the webdavUserName.
	 */
	public String getWebdavUserName() {
		return this.webdavUserName;
	}

	/**
	 * Sets the webdavUserName value.
	 * 
	 * @param webdavUserName
	 *           the webdavUserName to set.
	 */
	protected void setWebdavUserName(String webdavUserName) {
		this.webdavUserName = webdavUserName;
	}

	/**
	 * Returns the webdavPassword.
	 * 
	 * @return the webdavPassword.
	 */
	public String getWebdavPassword() {
		return this.webdavPassword;
	}

	/**
	 * Sets the webdavPassword value.
	 * 
	 * @param webdavPassword
	 *           the webdavPassword to set.
	 */
	protected void setWebdavPassword(String webdavPassword) {
		this.webdavPassword = webdavPassword;
	}

}
