/*
 * Saves each file named on the command line through the shared content manager, reads it back from
 * the returned URI, and compares the two files byte for byte. Each file gets a resource whose URI
 * is the file's own file URI, and its input stream is closed before the read-back starts.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

import org.ow2.weblab.content.ContentManager;
import org.ow2.weblab.core.model.Resource;

/**
 * Saves each file given on the command line with the content manager of the configuration, reads it back, and prints the stored URI, the local file and
 * whether the bytes are the same.
 */
public class SaveAndRead {

	public static void main(String[] args) throws Exception {
		final ContentManager manager = ContentManager.getInstance();
		for (final String path : args) {
			final File file = new File(path);
			final Resource res = new Resource();
			res.setUri(file.toURI().toString());

			final URI stored;
			try (InputStream content = new FileInputStream(file)) {
				stored = manager.writeContent(content, res);
			}
			final File read = manager.readContent(stored);
			// Both files are read whole into memory, so a very large input needs enough heap for
			// two copies.
			final boolean same = Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(read.toPath()));
			System.out.println(stored + " -> " + read + " : " + (same ? "same" : "different"));
		}
	}

}
