/*
 * Small stand-in for an unavailable third-party library (crypto.store), written from its callers:
 * it holds the path and password of a keystore file and, after KeyStoreLoader.load, the loaded
 * KeyStore.
 */
package crypto.store;

import java.security.KeyStore;

/**
 * Settings for loading one keystore file. initDefaults resets everything, including a keystore
 * loaded earlier.
 */
public class KeyStoreConfig {

	/**
	 * The keystore type: PKCS12 is available from the default providers both on the JVM and on
	 * Android, and holds private-key entries as well as trusted certificate entries.
	 */
	public static final String defaultType = "PKCS12";

	private String type;

	private String path;

	private char[] password;

	private KeyStore keyStore;

	public KeyStoreConfig() {
		initDefaults();
	}

	public void initDefaults() {
		this.type = defaultType;
		this.path = null;
		this.password = null;
		this.keyStore = null;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	/**
	 * @return the keystore set by KeyStoreLoader.load, or null before a load
	 */
	public KeyStore getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}
}
