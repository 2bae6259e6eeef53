/*
 * Wraps the app's two on-disk keystores and its KeyProvider behind static calls. A boolean chooses
 * encryption_keystore or signing_keystore in the directory from getKeyStoreDir; each operation
 * loads the file through KeyStoreLoader with the password from getPassword, changes it and writes
 * the whole store back over the file. Provider calls go to the provider taken from MmsApp when the
 * class loads, so MmsApp.onCreate must already have run. resetKeys combines these to remove stored
 * aliases and wipe the contact and secure message tables.
 */
package com.meltaria.ztextcore.core.keystore;

import android.content.Context;
import android.content.SharedPreferences;

import crypto.store.Base64Encoder;
import crypto.store.KeyStoreConfig;
import crypto.store.KeyStoreLoader;

import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.crypto.CryptoConstants;
import com.meltaria.ztextcore.core.db.ContactStore;
import com.meltaria.ztextcore.core.db.DatabaseManager;
import com.meltaria.ztextcore.core.db.SecureMessageStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public final class KeyStoreManager {
    
    private KeyStoreManager() {
    	
    }
    
    private static final String tag = KeyStoreManager.class.getName();
    
    /**
     * Read once during class initialization; if MmsApp.getInstance is still null, the call throws
     * and the class fails to initialize.
     */
    private static final KeyProvider provider = MmsApp.getInstance().getKeyProvider();
    
    public static KeyResult getLastResult() {
    	return provider.getLastResult();
    }
    
    public static File getKeyStoreDir(Context context) {
		// getDir creates the directory when missing; the name must stay as it is or existing
		// keystores are no longer found.
		return context.getDir("SecureMesengerSmsKeystore", Context.MODE_PRIVATE);
	}
    
    /**
     * The password of both keystores, made at random once per install and kept in the app-private
     * preferences file keystore_password, apart from the default preferences that a reset clears.
     * When it is made, each keystore file that already exists, written with the earlier fixed
     * CryptoConstants.keyStorePassword, is stored again under it, key entries included; each is
     * written beside the file first and then renamed over it. If any of this fails, the fixed
     * password is returned and nothing is saved, so the files stay readable and the next call
     * tries again.
     */
    public static synchronized char[] getPassword(Context context) {
		// The method is synchronized so two threads cannot both make a password and store the
		// files again at once.
		SharedPreferences prefs = context.getSharedPreferences("keystore_password", Context.MODE_PRIVATE);
		String password = prefs.getString("password", null);
		if (password == null) {
			// 130 random bits in base 32 give at most 26 characters.
			password = new BigInteger(130, new SecureRandom()).toString(32);
			File[] keystores = { new File(getKeyStoreDir(context), "encryption_keystore"),
					new File(getKeyStoreDir(context), "signing_keystore") };
			try {
				for (File keystore : keystores) {
					if (keystore.isFile()) {
						KeyStoreConfig config = new KeyStoreConfig();
						config.setPath(keystore.getAbsolutePath());
						config.setPassword(CryptoConstants.keyStorePassword);
						KeyStoreLoader.load(config);
						KeyStore ks = config.getKeyStore();
						for (String alias : Collections.list(ks.aliases())) {
							if (ks.isKeyEntry(alias)) {
								ks.setKeyEntry(alias, ks.getKey(alias, CryptoConstants.keyStorePassword),
										password.toCharArray(), ks.getCertificateChain(alias));
							}
						}
						FileOutputStream fos = new FileOutputStream(keystore.getPath() + ".new");
						try {
							ks.store(fos, password.toCharArray());
						} finally {
							fos.close();
						}
					}
				}
				// Renames start only after every file has been written, so a failure in the first
				// loop leaves both originals untouched.
				for (File keystore : keystores) {
					if (keystore.isFile() && !new File(keystore.getPath() + ".new").renameTo(keystore)) {
						throw new IOException("Cannot replace " + keystore);
					}
				}
			} catch(Exception e) {
				return CryptoConstants.keyStorePassword;
			}
			// commit writes synchronously, and only after the files have been moved into place.
			prefs.edit().putString("password", password).commit();
		}
		return password.toCharArray();
	}
    
    /**
     * Returns every alias except securemessengersmskey, so that entry survives deleteAllAliases; a
     * failure while loading yields an empty list.
     */
    private static List<String> listAliases(Context context, boolean encryptionKey) {
		List<String> aliases = new ArrayList<String>();
		try {
			File keystore;
			if (encryptionKey) {
				keystore = new File(getKeyStoreDir(context), "encryption_keystore");
			} else {
				keystore = new File(getKeyStoreDir(context), "signing_keystore");
			}
			KeyStoreConfig config = new KeyStoreConfig();
			config.initDefaults();
			config.setPath(keystore.getAbsolutePath());
			config.setPassword(getPassword(context));
			KeyStoreLoader.load(config);
			KeyStore ks = config.getKeyStore();
			Enumeration<String> storedAliases = ks.aliases();
			while (storedAliases.hasMoreElements()) {
				String alias = storedAliases.nextElement();
				if (!alias.equals("securemessengersmskey")) {
					aliases.add(alias);
				}
			}
		} catch(Exception e) {
		}
		return aliases;
	}
    
    public static void setAlias(String alias) {
    	provider.setAlias(alias);
    }
    
    /**
     * Loads, removes alias and rewrites the whole file with the current password; every failure is
     * swallowed, so callers get no sign of whether anything was deleted.
     */
    public static void deleteAlias(String alias, Context context, boolean encryptionKey) {
    	try {
    		File keystore;
			if (encryptionKey) {
				keystore = new File(getKeyStoreDir(context), "encryption_keystore");
			} else {
				keystore = new File(getKeyStoreDir(context), "signing_keystore");
			}
			KeyStoreConfig config = new KeyStoreConfig();
			config.initDefaults();
			config.setPath(keystore.getAbsolutePath());
			char[] password = getPassword(context);
			config.setPassword(password);
			KeyStoreLoader.load(config);
			KeyStore ks = config.getKeyStore();
			
			ks.deleteEntry(alias);
			
			FileOutputStream fos = new FileOutputStream(keystore);
	        try {
	        	ks.store(fos, password);
	        } finally {
	        	fos.close();
	        }
    	} catch(Exception e) {
    	}
    }
    
	/**
	 * Unlike the other writers, failures propagate to the caller. The caller's config is reset by
	 * initDefaults and pointed at the chosen file, and setCertificateEntry replaces any
	 * certificate already under alias before the store is rewritten.
	 */
	public static void storeCertificate(X509Certificate cert, String alias, KeyStoreConfig config, Context context, boolean encryptionKey) throws IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException { 
		File keystore;
		if (encryptionKey) {
			keystore = new File(getKeyStoreDir(context), "encryption_keystore");
		} else {
			keystore = new File(getKeyStoreDir(context), "signing_keystore");
		}
		config.initDefaults();
		config.setPath(keystore.getAbsolutePath());
		char[] password = getPassword(context);
		config.setPassword(password);
		KeyStoreLoader.load(config);
		KeyStore ks = config.getKeyStore();
		Enumeration<String> storedAliases = ks.aliases();
		while (storedAliases.hasMoreElements()) {
			storedAliases.nextElement();
		}
		ks.setCertificateEntry(alias, cert);
		
		 FileOutputStream fos = new FileOutputStream(keystore);
         try {
         	ks.store(fos, password);
         } finally {
         	fos.close();
         }
	}
    
    public static void setEncrypted(boolean encrypted) {
    	provider.setEncrypted(encrypted);
    }
    
    public static boolean isAvailable(Context context) {
		return provider.isAvailable(context);
	}
    
    public static X509Certificate getCertificate(Context context) {
    	return provider.loadCertificate(context);
    }
    
    public static String getAlias() {
    	return provider.getAlias();
    }
    
    /**
     * Returns the certificate under alias or throws unchecked: a missing file surfaces as
     * NullPointerException, a non-file or unreadable path as Exception, and any failure after
     * loading, including an empty store or unknown alias, as Exception("Error:") wrapping the
     * cause.
     */
    public static X509Certificate loadCertificate(String alias, Context context, boolean encryptionKey) {
    	try {
    		File keystore;
			if (encryptionKey) {
				keystore = new File(getKeyStoreDir(context), "encryption_keystore");
			} else {
				keystore = new File(getKeyStoreDir(context), "signing_keystore");
			}
			if (!keystore.exists()) {
				throw new NullPointerException("The expected keystore location does not exist");
			}
			if (!keystore.isFile()) {
				throw new Exception("The keystore location exists but is not a file");
			}
			if (!keystore.canRead()) {
				throw new Exception("The current context cannot read from the keystore file");
			}
			KeyStoreConfig config = new KeyStoreConfig();
			config.initDefaults();
			config.setPath(keystore.getAbsolutePath());
			config.setPassword(getPassword(context));
			try {
				KeyStoreLoader.load(config);
				KeyStore ks = config.getKeyStore();
				if (!ks.aliases().hasMoreElements()) {
					throw new Exception("There are no aliases in the keystore");
				}
				X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
				if (cert == null) {
					throw new Exception("The is no key with alias " + alias + " in the keystore");
				}
				return cert;
			} catch(Exception e) {
				throw new Exception("Error:", e);
			}
    	} catch(Throwable t) {
    		throw KeyStoreManager.<RuntimeException>sneakyThrow(t);
    	}
    }
    
   /**
    * Lists aliases first, which loads the store once, then loads it again, deletes each and writes
    * it back; securemessengersmskey is never listed and so stays. Failures are swallowed.
    */
   private static void deleteAllAliases(Context context, boolean encryptionKey) {
    	List<String> aliases = listAliases(context, encryptionKey);
    	try {
    		File keystore;
			if (encryptionKey) {
				keystore = new File(getKeyStoreDir(context), "encryption_keystore");
			} else {
				keystore = new File(getKeyStoreDir(context), "signing_keystore");
			}
			KeyStoreConfig config = new KeyStoreConfig();
			config.initDefaults();
			config.setPath(keystore.getAbsolutePath());
			char[] password = getPassword(context);
			config.setPassword(password);
			KeyStoreLoader.load(config);
			KeyStore ks = config.getKeyStore();
			
			for (String alias : aliases) {
				ks.deleteEntry(alias);
			}
			
			FileOutputStream fos = new FileOutputStream(keystore);
	        try {
	        	ks.store(fos, password);
	        } finally {
	        	fos.close();
	        }
	       
	        
    	} catch(Exception e) {
    	}
    }
    
    public static KeyResult getKeyResult() {
    	return provider.getResult();
    }
   
    /**
     * Builds a PEM block: header, the certificate's DER bytes run through Base64Encoder, then
     * footer, each ending in a newline. The provider must return a certificate, or getEncoded is
     * called on null and throws.
     */
    public static String getCertificatePem(Context context) throws UnsupportedEncodingException, CertificateEncodingException {
    	return new StringBuilder("-----BEGIN CERTIFICATE-----\n").append(Base64Encoder.encode(provider.loadCertificate(context).getEncoded(), "ISO-8859-1")).append("\n").append("-----END CERTIFICATE-----\n").toString();
    }
    
    public static PrivateKey getPrivateKey(Context context) {
    	return provider.loadPrivateKey(context);	
    }
  
    /**
     * Clears the certificate cache that KeyProvider shares statically across all providers.
     */
    public static void clearCertificate() {
    	provider.clearCertificate();
    }
    
    /**
     * Reads the key id before anything is cleared so it can be returned, then drops the cached
     * certificate, empties both keystores except securemessengersmskey and deletes all contacts
     * and secure messages. A null key id comes back as the text "null".
     */
    public static String resetKeys(Context context) {
    	String keyId = provider.loadKeyId(context);
    	provider.clearCertificate();
    	deleteAllAliases(context, true);
    	deleteAllAliases(context, false);
    	DatabaseManager dbManager = new DatabaseManager();
		dbManager.open(context);
		ContactStore.deleteAll(dbManager);
		SecureMessageStore.deleteAllMessages(dbManager);
		dbManager.close();
		return "" + keyId;
    }
    
    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    	// The unchecked cast is erased, so the original throwable is thrown unchanged; the
    	// RuntimeException return type lets callers write throw before the call.
    	throw (T) thrown;
    }
}
