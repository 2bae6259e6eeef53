/*
 * Turns an X509 certificate into display strings: a subject name with slashes made into commas and
 * backslashes dropped, and a lowercase hex fingerprint; a null certificate yields "Unknown".
 */
package com.meltaria.ztextcore.core.crypto;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

public final class CertificateUtil {
	@SuppressWarnings("unused")
	private static final String logTag = CertificateUtil.class.getName();
	
	private CertificateUtil(){}

	public static String subjectName(X509Certificate cert) {
		if (cert == null) return "Unknown";
		return cert.getSubjectDN().getName()
				.replaceAll("/", ", ").replaceAll("\\\\", "");
	}

	public static String fingerprint(X509Certificate cert) {
		if (cert == null) return "Unknown";
		String ret = "Unknown";
		try {
			final String algo;
			// The digest follows the prefix of the signature algorithm name, so "SHA256withRSA"
			// hashes with SHA256; any other prefix returns a message instead of a fingerprint.
			if (cert.getSigAlgName().startsWith("SHA1")) {
				algo = "SHA1";
			} else if (cert.getSigAlgName().startsWith("SHA256")) {
				algo = "SHA256";
			} else {
				return "Unsupported fingerprint algorithm : " 
						+ cert.getSigAlgName();
			}
			MessageDigest md = MessageDigest.getInstance(algo);
			ret = Pkcs7Util.toHex(md.digest(cert.getEncoded()));
		} catch (Exception e) {
			// ignored, "Unknown" is returned
		}
		return ret;
	}
	
}
