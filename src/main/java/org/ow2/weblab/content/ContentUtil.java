/*
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
package org.ow2.weblab.content;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Helpers of the content managers.
 */
public final class ContentUtil {

	private ContentUtil() {
	}

	/**
	 * @param data
	 *           the bytes to digest.
	 * @return the SHA-1 digest of data as 40 lower-case hexadecimal digits.
	 */
	public static String SHA1(byte[] data) {
		try {
			// HexFormat.of() writes two lower-case digits per byte, so the 20-byte SHA-1 digest
			// becomes 40 characters.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
		} catch (final NoSuchAlgorithmException cause) {
			// Every Java platform has SHA-1.
			throw new IllegalStateException(cause);
		}
	}

}
