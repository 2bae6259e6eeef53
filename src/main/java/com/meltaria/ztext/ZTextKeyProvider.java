/*
 * Reads and writes the own key in the app's encryption keystore file. Every operation loads the
 * whole file again through loadKeyStore. storeOwnKey writes the complete keystore back, and the
 * loaders take the own entry out again. The certificate is cached in a field inherited from
 * KeyProvider, and the result of the last load check is kept in lastResult. Every read failure is
 * turned into a null or false return instead of an exception.
 */
package com.meltaria.ztext;

import android.content.Context;

import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.crypto.CryptoConstants;
import com.meltaria.ztextcore.core.crypto.Pkcs7Util;
import com.meltaria.ztextcore.core.keystore.KeyProvider;
import com.meltaria.ztextcore.core.keystore.KeyResult;
import com.meltaria.ztextcore.core.keystore.KeyStatus;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;

import crypto.store.KeyStoreConfig;
import crypto.store.KeyStoreLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Supplies the user's own key: the private-key entry under CryptoConstants.signingKeyAlias in the
 * file encryption_keystore of the app-private keystore directory. Contacts' certificates are
 * trusted certificate entries of the same file, under their phone numbers. The file is read through
 * KeyStoreConfig and KeyStoreLoader with KeyStoreManager.getPassword, which also protects the own
 * private-key entry.
 */
public class ZTextKeyProvider extends KeyProvider {

	private static final String keyStoreFileName = "encryption_keystore";

	/**
	 * This is volatile, so a result that getResult sets on one thread is visible to getLastResult
	 * on another. Null means getResult has not run yet.
	 */
	private volatile KeyResult lastResult = null;

	static File getKeyStoreFile(Context context) {
		return new File(KeyStoreManager.getKeyStoreDir(context), keyStoreFileName);
	}

	/**
	 * Loads encryption_keystore; a missing file gives an empty keystore.
	 */
	static KeyStore loadKeyStore(Context context) throws IOException, GeneralSecurityException {
		KeyStoreConfig config = new KeyStoreConfig();
		config.initDefaults();
		config.setPath(getKeyStoreFile(context).getAbsolutePath());
		config.setPassword(KeyStoreManager.getPassword(context));
		KeyStoreLoader.load(config);
		return config.getKeyStore();
	}

	/**
	 * Stores the key and its certificate as the own private-key entry, replacing any earlier own
	 * key and keeping the other entries.
	 */
	static void storeOwnKey(Context context, PrivateKey privateKey, X509Certificate cert)
			throws IOException, GeneralSecurityException {
		KeyStore ks = loadKeyStore(context);
		// The same password protects both the file and the private-key entry. loadOwnEntry relies
		// on this when it opens the entry.
		char[] password = KeyStoreManager.getPassword(context);
		ks.setKeyEntry(CryptoConstants.signingKeyAlias, privateKey, password,
				new Certificate[] { cert });
		// FileOutputStream truncates the file, and the whole keystore loaded above, including
		// contacts' entries, is written back. The finally block closes the stream even when store
		// throws.
		FileOutputStream fos = new FileOutputStream(getKeyStoreFile(context));
		try {
			ks.store(fos, password);
		} finally {
			fos.close();
		}
	}

	/**
	 * @return the own private-key entry, or null when there is none
	 */
	private static KeyStore.PrivateKeyEntry loadOwnEntry(Context context)
			throws IOException, GeneralSecurityException {
		KeyStore ks = loadKeyStore(context);
		// This is false both when the alias is absent and when the alias holds some other kind of
		// entry, and both cases return null.
		if (!ks.entryInstanceOf(CryptoConstants.signingKeyAlias, KeyStore.PrivateKeyEntry.class)) {
			return null;
		}
		return (KeyStore.PrivateKeyEntry) ks.getEntry(CryptoConstants.signingKeyAlias,
				new KeyStore.PasswordProtection(KeyStoreManager.getPassword(context)));
	}

	@Override
	protected boolean isAvailable(Context context) {
		try {
			return loadKeyStore(context).entryInstanceOf(CryptoConstants.signingKeyAlias,
					KeyStore.PrivateKeyEntry.class);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return the own certificate, cached once read, or null when there is no own key or the
	 *         keystore cannot be read
	 */
	@Override
	protected X509Certificate loadCertificate(Context context) {
		// The field is read once into a local variable. After the first successful read the
		// keystore is not opened again.
		X509Certificate cached = certificate;
		if (cached != null) {
			return cached;
		}
		try {
			KeyStore.PrivateKeyEntry entry = loadOwnEntry(context);
			if (entry == null) {
				return null;
			}
			// storeOwnKey always stores an X509Certificate as the single chain element, which is
			// why this cast holds for entries it wrote.
			certificate = (X509Certificate) entry.getCertificate();
			return certificate;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return the own private key, or null when there is no own key or the keystore cannot be read
	 */
	@Override
	protected PrivateKey loadPrivateKey(Context context) {
		try {
			KeyStore.PrivateKeyEntry entry = loadOwnEntry(context);
			return entry == null ? null : entry.getPrivateKey();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Checks that the keystore can be loaded (a missing file counts as an empty keystore) and
	 * answers resultOk, or resultError when it cannot. The result is kept for getLastResult.
	 */
	@Override
	protected KeyResult getResult() {
		KeyResult result;
		try {
			// getResult takes no Context, so it uses the application instance. Only whether the
			// load throws matters here; the loaded keystore is discarded.
			loadKeyStore(MmsApp.getInstance());
			result = new KeyResult(KeyStatus.resultOk);
		} catch (Exception e) {
			result = new KeyResult(KeyStatus.resultError);
		}
		lastResult = result;
		return result;
	}

	/**
	 * @return the result of the last getResult, running it first if there was none
	 */
	@Override
	protected KeyResult getLastResult() {
		KeyResult result = lastResult;
		// The volatile field is read once, so the null check and the returned value refer to the
		// same object.
		return result != null ? result : getResult();
	}

	/**
	 * @return the SHA-256 fingerprint of the own certificate as lowercase hex, or null when there
	 *         is no own certificate
	 */
	@Override
	protected String loadKeyId(Context context) {
		try {
			X509Certificate cert = loadCertificate(context);
			if (cert == null) {
				return null;
			}
			// The digest covers the certificate's DER encoding. SHA-256 gives 32 bytes, which is
			// 64 hex characters.
			return Pkcs7Util.toHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
		} catch (Exception e) {
			return null;
		}
	}
}
