package org.ow2.weblab.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.jackrabbit.webdav.DavException;
import org.junit.Test;
import org.ow2.weblab.core.extended.exception.WebLabCheckedException;
import org.ow2.weblab.core.extended.exception.WebLabUncheckedException;
import org.ow2.weblab.core.model.Resource;

/**
 * The content manager's jobs against the local WebDAV server that stubs/webdav/start.sh starts.
 */
public class WebDAVContentManagerTest {

	private static Resource resource(String uri) {
		final Resource res = new Resource();
		res.setUri(uri);
		return res;
	}

	/**
	 * The bytes go in through a fresh stream and a resource named uri, the same path SaveAndRead
	 * takes with a file.
	 */
	private static URI save(ContentManager manager, String uri, byte[] content) throws WebLabCheckedException {
		return manager.writeContent(new ByteArrayInputStream(content), resource(uri));
	}

	/** The sockets this JVM holds open (Linux). */
	private static long openSockets() throws IOException {
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					// Each entry in /proc/self/fd is a symbolic link, and socket descriptors link
					// to names that start with socket:.
					return Files.readSymbolicLink(fd).toString().startsWith("socket:");
				} catch (final IOException closedMeanwhile) {
					// A descriptor closed between the listing and the link read is skipped instead
					// of failing the count.
					return false;
				}
			}).count();
		}
	}

	@Test
	public void createsFromConfiguration() throws Exception {
		final WebDAVContentManager manager = (WebDAVContentManager) ContentManager.getInstance();
		assertSame(manager, ContentManager.getInstance());
		// The configured host has no trailing '/'.
		assertEquals("http://127.0.0.1:18080/", manager.getWebdavHost());

		final File plainFile = File.createTempFile("notAFolder", ".txt");
		plainFile.deleteOnExit();
		// A path that names a plain file is refused as the temporary folder with an unchecked
		// exception.
		assertThrows(WebLabUncheckedException.class, () -> new WebDAVContentManager().setWebdavTmpFolder(plainFile.getPath()));
	}

	@Test
	public void savesAndReadsContents() throws Exception {
		final ContentManager manager = ContentManager.getInstance();
		final byte[] first = "first content".getBytes(StandardCharsets.UTF_8);
		// 100000 bytes that cycle through all 256 values, so the round trip checks every byte
		// value in a larger body.
		final byte[] second = new byte[100000];
		for (int i = 0; i < second.length; i++) {
			second[i] = (byte) i;
		}
		// Counted before the first request, so the count holds only the sockets open beforehand.
		final long sockets = openSockets();
		final URI firstUri = save(manager, "file:/doc/first.txt", first);
		final URI secondUri = save(manager, "file:/doc/second.bin", second);

		assertNotEquals(firstUri, secondUri);
		for (final URI uri : new URI[] { firstUri, secondUri }) {
			// Each URI must be the host, then 40 hex digits of the form ContentUtil.SHA1 produces,
			// then @ and a number.
			assertTrue(uri.toString(), uri.toString().matches("http://127\\.0\\.0\\.1:18080/[0-9a-f]{40}@[0-9]+"));
		}
		assertArrayEquals(first, Files.readAllBytes(manager.readContent(firstUri).toPath()));
		assertArrayEquals(second, Files.readAllBytes(manager.readContent(secondUri).toPath()));
		// Each call closes the connections it opened.
		assertEquals(sockets, openSockets());
	}

	@Test
	public void refusesSavingWithoutRightCredentials() {
		final WebDAVContentManager wrongPassword = new WebDAVContentManager();
		wrongPassword.setWebdavPassword("wrong");
		// The server answers 401, which checkSuccess turns into a DavException.
		assertTrue(assertThrows(WebLabCheckedException.class, () -> save(wrongPassword, "file:/doc/refused.txt", new byte[] { 1 })).getCause() instanceof DavException);

		final WebDAVContentManager noPassword = new WebDAVContentManager();
		noPassword.setWebdavPassword(null);
		// Refused before any request is sent.
		assertNull(assertThrows(WebLabCheckedException.class, () -> save(noPassword, "file:/doc/refused.txt", new byte[] { 1 })).getCause());
	}

	@Test
	public void refusesReadingUnknownContents() throws Exception {
		final ContentManager manager = ContentManager.getInstance();
		// The same server and content under another host name: the server would answer it.
		final URI saved = save(manager, "file:/doc/other-host.txt", new byte[] { 1 });
		final URI otherHost = new URI(saved.toString().replace("127.0.0.1", "localhost"));
		assertThrows(WebLabCheckedException.class, () -> manager.readContent(otherHost));
		final URI neverSaved = new URI("http://127.0.0.1:18080/never-saved@1");
		// The message must carry the 404 status that the server gives for a path it has never
		// stored.
		assertTrue(assertThrows(WebLabCheckedException.class, () -> manager.readContent(neverSaved)).getMessage().contains(": 404 "));
	}

}
