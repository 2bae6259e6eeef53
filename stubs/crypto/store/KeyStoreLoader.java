/*
 * Small stand-in for an unavailable third-party library (crypto.store), written from its callers:
 * it loads the keystore file a KeyStoreConfig names.
 */
package crypto.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

public final class KeyStoreLoader {

	private KeyStoreLoader() {
	}

	/**
	 * Opens the keystore file at the config's path with its password, or makes an empty keystore
	 * when there is no file there yet (nothing is written), and sets it into the config.
	 */
	public static void load(KeyStoreConfig config) throws IOException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
		KeyStore ks = KeyStore.getInstance(config.getType());
		File file = config.getPath() == null ? null : new File(config.getPath());
		if (file != null && file.isFile() && file.length() > 0) {
			FileInputStream fis = new FileInputStream(file);
			try {
				ks.load(fis, config.getPassword());
			} finally {
				fis.close();
			}
		} else {
			ks.load(null, config.getPassword());
		}
		config.setKeyStore(ks);
	}
}
