/*
 * Small stand-in for an unavailable third-party library (crypto.store), written from its callers:
 * Base64 encoding of binary data into a String.
 */
package crypto.store;

import java.io.UnsupportedEncodingException;

import org.bouncycastle.util.encoders.Base64;

public final class Base64Encoder {

	private Base64Encoder() {
	}

	/**
	 * Encodes the data as Base64 on one line, without line breaks, and decodes the ASCII result
	 * with the given charset.
	 */
	public static String encode(byte[] data, String charset) throws UnsupportedEncodingException {
		return new String(Base64.encode(data), charset);
	}
}
