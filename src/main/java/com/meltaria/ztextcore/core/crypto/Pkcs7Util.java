/*
 * Wraps BouncyCastle CMS enveloped data for text messages. encryptForRecipients loads one
 * certificate per alias through KeyStoreManager, encrypts the message bytes for all of them with
 * AES-128-CBC, and returns the Base64 DER framed by the PKCS7 markers from CryptoConstants.
 * decrypt undoes that framing, picks the recipient entry whose serial number and issuer match the
 * given certificate, and unwraps the content with the private key. toHex is a shared lowercase hex
 * encoder.
 */
package com.meltaria.ztextcore.core.crypto;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.util.encoders.Base64;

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

	public static String toHex(byte[] data) {
		if (null == data)		return "(null)";
		if (data.length == 0)	return "(empty)";
		byte[] out = new byte[2 * data.length];
		int j = 0;
		for (byte b : data) {
			// Masking turns a negative byte into 0 to 255 so the shifts can index the table; for
			// 0xAF, v is 175, 175 >>> 4 is 10 and 175 & 0xF is 15, giving "af".
			int v = b & 0xFF;
			out[j++] = hexDigits[v >>> 4];
			out[j++] = hexDigits[v & 0xF];
		}
		return new String(out);
	}

	@SuppressWarnings("unchecked")
	public static String encryptForRecipients(String message,
			List recipientAliases, final Context context)
			throws CMSException, IOException, CertificateEncodingException {
		// getBytes uses the platform default charset, and decryptMessage rebuilds the text with
		// new String, so both ends rely on the same default.
		CMSProcessableByteArray data = new CMSProcessableByteArray(message.getBytes());

		CMSEnvelopedDataGenerator envGen = new CMSEnvelopedDataGenerator();
		// add a recipient for every alias
		for (String alias : (List<String>) recipientAliases) {
			X509Certificate recipientCert =
			    KeyStoreManager.loadCertificate(alias, context, true);
			// Each alias adds its own key-transport recipient entry, so the private key of any
			// listed certificate can open the same message.
			envGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipientCert).setProvider("BC"));
		}

		byte[] encryptedData = envGen.generate(data, new JceCMSContentEncryptorBuilder(
						CMSAlgorithm.AES128_CBC)
						.setProvider("BC")
						.build()).getEncoded();
		
		byte[] encodedData = Base64.encode(encryptedData);
		// The Base64 body sits directly between the two markers, with no line breaks.
		return (CryptoConstants.pkcs7BeginMarker + new String(encodedData) + CryptoConstants.pkcs7EndMarker);
	}

	public static byte[] decrypt(String encryptedMessage,PrivateKey privateKey,
			X509Certificate cert, String provider)throws CMSException,
			IOException {
		// The markers hold only letters, digits, spaces and hyphens, so as regex patterns they
		// match themselves literally.
		String msg = encryptedMessage.replaceAll(CryptoConstants.pkcs7BeginMarker,"");
		msg = msg.replaceAll(CryptoConstants.pkcs7EndMarker,"");
		byte[] decodedData = Base64.decode(msg.getBytes());

		final BigInteger certSerialNumber = cert.getSerialNumber();
		final X500Name issuerName = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());

		KeyTransRecipientInformation rec = null;
		// The !recipientFound test in the loop condition stops iterating right after a match,
		// which leaves rec on the matching entry.
		boolean recipientFound = false;
		// look for the recipient matching the certificate's serial number and issuer
		for (Iterator it = new CMSEnvelopedData(decodedData).getRecipientInfos().getRecipients().iterator(); !recipientFound
				&& it.hasNext();) {
			rec = (KeyTransRecipientInformation) it.next();
			if (certSerialNumber.equals(((KeyTransRecipientId) rec.getRID())
					.getSerialNumber())
					&& issuerName.equals(((KeyTransRecipientId) rec.getRID())
							.getIssuer())) {
				recipientFound = true;
			}
		}
		// A message with no entry for this certificate gives null rather than an exception.
		if (!recipientFound)
			return null;
		CMSTypedStream recData = rec.getContentStream(new JceKeyTransEnvelopedRecipient(privateKey)
				.setProvider(provider));

		if (recData != null) {
			InputStream is = recData.getContentStream();
			byte[] bytes = new byte[4096];
			int size = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads the decrypted stream in 4096-byte chunks until end of stream.
			while ((size = is.read(bytes)) != -1) {
				baos.write(bytes, 0, size);
			}
			return baos.toByteArray();
		}
		return null;
	}
}
