/*
 * Creates the user's own RSA key and a self-signed X.509 certificate for it, then stores both
 * through ZTextKeyProvider. resolveCertificate drives the sequence: generateKeyPair, then
 * createSelfSignedCertificate, which uses toX500Name for the subject, then storing. Any failure
 * along the way is returned as an error result rather than thrown.
 */
package com.meltaria.ztext;

import android.content.Context;

import com.meltaria.ztextcore.core.crypto.CertificateResolver;
import com.meltaria.ztextcore.core.crypto.CryptoConstants;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;
import com.meltaria.ztextcore.core.tasks.ResultCode;
import com.meltaria.ztextcore.core.tasks.TaskResult;

import crypto.pki.x509.extensions.CertificateExtension;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Makes the user's own key: an RSA key pair with a self-signed certificate, stored as the
 * private-key entry under CryptoConstants.signingKeyAlias in encryption_keystore.
 */
public class ZTextCertificateResolver extends CertificateResolver {

	private static final int keySize = 2048;

	/**
	 * Ten 365-day years in milliseconds: 10 × 31,536,000,000 = 315,360,000,000. The 10L literal
	 * keeps the multiplication in long arithmetic, which avoids int overflow.
	 */
	private static final long validityMillis = 10L * 365 * 24 * 60 * 60 * 1000;

	/**
	 * One shared generator feeds both the key pair and the low bits of the serial number.
	 */
	private static final SecureRandom random = new SecureRandom();

	@Override
	public String getAlias() {
		return CryptoConstants.signingKeyAlias;
	}

	/**
	 * Creates a key pair and a self-signed certificate whose subject and issuer are name, such as
	 * "CN=Ann Lee", with the subject alternative names among the extensions, and stores them as
	 * the own key, replacing an earlier one.
	 *
	 * @return resultUserKeyCreated, or resultGenerateSecureCertError with the exception
	 */
	@Override
	public TaskResult resolveCertificate(String name, List<CertificateExtension> extensions,
			Context context) {
		try {
			KeyPair keyPair = generateKeyPair();
			X509Certificate cert = createSelfSignedCertificate(name, extensions, keyPair);
			ZTextKeyProvider.storeOwnKey(context, keyPair.getPrivate(), cert);
			// This runs only after storeOwnKey has returned. If generation, signing or storing
			// throws, it is skipped and the error result is returned instead.
			KeyStoreManager.clearCertificate();
			return new TaskResult(ResultCode.resultUserKeyCreated);
		} catch (Exception e) {
			return new TaskResult(ResultCode.resultGenerateSecureCertError, e);
		}
	}

	static KeyPair generateKeyPair() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Each call produces a fresh 2048-bit RSA pair from the shared SecureRandom.
		generator.initialize(keySize, random);
		return generator.generateKeyPair();
	}

	/**
	 * Each subject alternative name extension's value, a phone number or an e-mail address,
	 * becomes one name of the certificate's subject alternative names: an e-mail address as an
	 * rfc822Name, a phone number as a "tel:" URI.
	 */
	static X509Certificate createSelfSignedCertificate(String name,
			List<CertificateExtension> extensions, KeyPair keyPair) throws Exception {
		X500Name subject = toX500Name(name);
		long now = System.currentTimeMillis();
		// The current time in the high bits and random bits below keep serials of one issuer
		// apart; recipients are found by issuer and serial.
		BigInteger serial = BigInteger.valueOf(now).shiftLeft(32)
				.or(BigInteger.valueOf(random.nextInt() & 0xFFFFFFFFL));
		// Starting validity one hour in the past lets a receiver whose clock runs somewhat behind
		// still see the certificate as valid.
		Date notBefore = new Date(now - 60L * 60 * 1000);
		Date notAfter = new Date(now + validityMillis);
		// The same name is passed as both issuer and subject, which is what makes the certificate
		// self-signed.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, serial,
				notBefore, notAfter, subject, keyPair.getPublic());
		List<GeneralName> altNames = new ArrayList<GeneralName>();
		for (CertificateExtension extension : extensions) {
			if (Extension.subjectAlternativeName.getId().equals(extension.getOid())) {
				// The bytes are decoded with the platform default charset. Any value containing
				// '@' is treated as an e-mail address; any other value, such as 12345, becomes the
				// URI "tel:12345".
				String value = new String(extension.getValue());
				altNames.add(value.indexOf('@') >= 0 ? new GeneralName(GeneralName.rfc822Name, value)
						: new GeneralName(GeneralName.uniformResourceIdentifier, "tel:" + value));
			}
		}
		// When no subject alternative name extension was supplied, the certificate gets no such
		// extension at all, rather than an empty one. When one is added, it is marked
		// non-critical.
		if (!altNames.isEmpty()) {
			builder.addExtension(Extension.subjectAlternativeName, false,
					new GeneralNames(altNames.toArray(new GeneralName[0])));
		}
		// The certificate is signed with the new pair's own private key, so its own public key
		// verifies it.
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA")
				.build(keyPair.getPrivate());
		X509CertificateHolder holder = builder.build(signer);
		return new JcaX509CertificateConverter().getCertificate(holder);
	}

	/**
	 * Parses a distinguished name the way X500Principal does (RFC 2253), so the certificate shows
	 * it as written. A name that does not parse, such as "CN=Lee, Ann", is taken whole as the
	 * common name after a leading "CN=".
	 */
	static X500Name toX500Name(String name) {
		try {
			// X500Principal throws IllegalArgumentException when it cannot parse the name, and
			// that is the only exception the fallback below catches.
			return X500Name.getInstance(new X500Principal(name).getEncoded());
		} catch (IllegalArgumentException e) {
			String cn = name;
			// Because ignoreCase is true, a leading "cn=" is stripped as well. Only this prefix is
			// removed; the remainder, commas included, becomes a single CN value encoded as a
			// UTF8String.
			if (cn.regionMatches(true, 0, "CN=", 0, 3)) {
				cn = cn.substring(3);
			}
			return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, new DERUTF8String(cn)).build();
		}
	}
}
