/*
 * The Application subclass for this variant. At start-up it makes sure the full Bouncy Castle
 * provider is registered before the base MmsApp initializes. It then hands MmsApp fixed answers
 * and a single long-lived instance each of the certificate resolver, the named provider and the
 * key provider.
 */
package com.meltaria.ztext;

import android.view.View;

import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.crypto.CertificateResolver;
import com.meltaria.ztextcore.core.crypto.NamedProvider;
import com.meltaria.ztextcore.core.keystore.KeyProvider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Provider;
import java.security.Security;

/**
 * The Application of this app variant. It keys messages with a self-signed certificate kept in the
 * app-private encryption keystore, and does its CMS work with the Bouncy Castle provider "BC".
 */
public class ZTextApplication extends MmsApp {

	/**
	 * PROVIDER_NAME is "BC", the same name ZTextNamedProvider.getName returns, so both refer to
	 * the provider registered here.
	 */
	private static final String providerName = BouncyCastleProvider.PROVIDER_NAME;

	/**
	 * The three collaborators below are created once per application object, so every getter call
	 * returns the same instance.
	 */
	private final CertificateResolver certificateResolver = new ZTextCertificateResolver();

	private final NamedProvider namedProvider = new ZTextNamedProvider();

	private final KeyProvider keyProvider = new ZTextKeyProvider();

	@Override
	public void onCreate() {
		// This runs before super.onCreate so that "BC" already points to the full provider when
		// the base class starts.
		registerBouncyCastle();
		super.onCreate();
	}

	/**
	 * Adds the Bouncy Castle provider under "BC" when it is missing (a plain JVM has none). A
	 * different provider registered as "BC", such as the platform's reduced copy on Android, is
	 * replaced, because it lacks ciphers the CMS code asks "BC" for.
	 */
	static void registerBouncyCastle() {
		Provider current = Security.getProvider(providerName);
		if (current instanceof BouncyCastleProvider) {
			return;
		}
		if (current != null) {
			Security.removeProvider(providerName);
		}
		Security.addProvider(new BouncyCastleProvider());
	}

	@Override
	public boolean isSigned() {
		return false;
	}

	@Override
	public boolean isSecure() {
		return true;
	}

	@Override
	public String getProviderName() {
		return providerName;
	}

	@Override
	public CertificateResolver getCertificateResolver() {
		return certificateResolver;
	}

	@Override
	public NamedProvider getConstantsProvider() {
		return namedProvider;
	}

	@Override
	public KeyProvider getKeyProvider() {
		return keyProvider;
	}

	@Override
	public void setupView(View view) {
	}
}
