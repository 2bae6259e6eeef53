/*
 * Abstract source of the user's certificate, private key and key id; KeyStoreManager forwards its
 * static calls to one instance. The certificate cache and encrypted flag are static, so every
 * subclass and instance shares them, while each instance keeps its own alias.
 */
package com.meltaria.ztextcore.core.keystore;

import android.content.Context;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public abstract class KeyProvider {

	private String alias = null;
	protected abstract boolean isAvailable(Context context);
	
	protected abstract X509Certificate loadCertificate(Context context);
	
	protected abstract PrivateKey loadPrivateKey(Context context);
	
	protected abstract KeyResult getResult();
	
	protected abstract KeyResult getLastResult();
	
	protected static X509Certificate certificate = null;
	
	protected static boolean encrypted = false;
	
	protected static void setEncrypted(boolean encrypted) {
		KeyProvider.encrypted = encrypted;
	}
	
	protected static void clearCertificate() {
		certificate = null;
	}
	
	protected final void setAlias(String alias) {
		this.alias = alias;
	}
	
	protected final String getAlias() {
		return this.alias;
	}
	
	protected abstract String loadKeyId(Context context);
}
