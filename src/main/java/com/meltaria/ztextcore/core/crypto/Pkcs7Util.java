package com.meltaria.ztextcore.core.crypto;

import a.a.a.c.an;
import a.a.a.c.g;
import a.a.a.c.h;
import a.a.a.c.l;
import a.a.a.c.n;
import a.a.a.c.t;

import android.content.Context;

import com.meltaria.ztextcore.core.keystore.KeyStoreManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

public final class Pkcs7Util {
	private static final String logTag = Pkcs7Util.class.getName();
	private static final byte hexDigits[] = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private Pkcs7Util(){}

	/**
	 * Lowercase hex, two characters per byte, so {0x0A, 0xFF} gives "0aff". Null and empty input
	 * return markers, not hex.
	 */
	public static String toHex(byte[] data) {
		if (null == data)		return "(null)";
		if (data.length == 0)	return "(empty)";
		byte[] out = new byte[2 * data.length];
		int j = 0;
		for (byte b : data) {
			// The mask undoes sign extension, so byte 0xFF indexes 15 and 15 rather than a
			// negative position.
			int v = ((int) b) & 0xFF;
			out[j++] = hexDigits[v >>> 4];
			out[j++] = hexDigits[v & 0xF];
		}
		return new String(out);
	}

	@SuppressWarnings("unchecked")
	public static String encryptForRecipients(String message,
			List recipientAliases, final Context context)
			throws l, IOException, CertificateEncodingException {
		// getBytes() uses the platform default charset, and the decrypting side builds its String
		// with the same default.
		n data = new n(message.getBytes());

		g envGen = new g();
		// add a recipient for every alias
		for (String alias : (List<String>) recipientAliases) {
			X509Certificate recipientCert =
			    KeyStoreManager.findCertificate(alias, context, true);
			envGen.a(new a.a.a.c.a.g(recipientCert).a("BC"));
		}

		byte[] encryptedData = envGen.a(data, new a.a.a.c.a.c_2(
						a.a.a.c.b_2.g)
						.a("BC")
						.a()).a();
		
		byte[] encodedData = a.a.a.g.a.a_2.a(encryptedData);
		// The markers are joined directly to the encoded body, with no line breaks, and decrypt
		// strips them the same way.
		return (CryptoConstants.pkcs7BeginMarker + new String(encodedData) + CryptoConstants.pkcs7EndMarker);
	}

	public static byte[] decrypt(String encryptedMessage,PrivateKey privateKey,
			X509Certificate cert, String provider)throws l,
			IOException {
		// The markers hold only letters, dashes and spaces, so replaceAll removes them literally
		// despite taking a regex.
		String msg = encryptedMessage.replaceAll(CryptoConstants.pkcs7BeginMarker,"");
		msg = msg.replaceAll(CryptoConstants.pkcs7EndMarker,"");
		byte[] decodedData = a.a.a.g.a.a_2.b(msg.getBytes());

		final BigInteger certSerialNumber = cert.getSerialNumber();
		final String issuerName = cert.getIssuerDN().getName();

		an rec = null;
		boolean recipientFound = false;
		// look for the recipient matching the certificate's serial number and issuer
		for (Iterator it = new h(decodedData).a().a().iterator(); !recipientFound
				&& it.hasNext();) {
			rec = (an) it.next();
			if (certSerialNumber.equals(rec.a()
					.getSerialNumber())
					&& issuerName.equals(rec.a()
							.getIssuer().getName())) {
				recipientFound = true;
			}
		}
		if (!recipientFound)
			return null;
		t recData = rec.b(new a.a.a.c.a.e(privateKey)
				.a(provider));

		if (recData != null) {
			InputStream is = recData.a();
			byte[] bytes = new byte[4096];
			int size = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Copies the recovered content in 4096-byte chunks until end of stream.
			while ((size = is.read(bytes)) != -1) {
				baos.write(bytes, 0, size);
			}
			return baos.toByteArray();
		}
		return null;
	}
}
