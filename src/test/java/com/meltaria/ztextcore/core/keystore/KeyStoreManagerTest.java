/*
 * Robolectric tests for KeyStoreManager, which keeps the install's own signing key and its
 * contacts' certificates in a PKCS12 file named encryption_keystore inside getKeyStoreDir. The
 * tests cover a store-then-load round trip and which password opens the file. They also check that
 * a file saved under the constant CryptoConstants password is still read, that one alias can be
 * deleted alone, and what happens when no file exists. resetKeys must wipe keys, contacts and
 * secure messages and return the old certificate's SHA-256 hex. getCertificatePem must wrap the
 * DER bytes. The own key comes from the app's certificate resolver, and its certificate is cached
 * statically, so each test starts by clearing that cache.
 */
package com.meltaria.ztextcore.core.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.crypto.CryptoConstants;
import com.meltaria.ztextcore.core.crypto.Pkcs7Util;
import com.meltaria.ztextcore.core.db.ContactStore;
import com.meltaria.ztextcore.core.db.DatabaseManager;
import com.meltaria.ztextcore.core.db.SecureMessageStore;
import com.meltaria.ztextcore.core.entities.SignedMessageItem;

import crypto.store.KeyStoreConfig;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreManagerTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void clearCachedCertificate() {
    // Without this, a certificate cached by an earlier test would still come back from
    // getCertificate in this one.
    KeyStoreManager.clearCertificate(); // the own certificate is cached in a static field
  }

  /** An EC key pair, quick to make. */
  private static KeyPair keyPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    // A 256-bit EC key matches the SHA256withECDSA signer used below, and makes each test's key
    // setup cheap.
    generator.initialize(256);
    return generator.generateKeyPair();
  }

  /** A contact's certificate. */
  private static X509Certificate contactCertificate(String name) throws Exception {
    return certificate(name, keyPair());
  }

  /**
   * Builds a self-signed certificate: the same name is subject and issuer, and it is signed with
   * the pair's own private key. The serial is the current time in milliseconds. Validity runs from
   * one minute back (60000 ms) to one day ahead (86400000 ms), so the certificate is valid at test
   * time.
   */
  private static X509Certificate certificate(String name, KeyPair pair) throws Exception {
    X500Name subject = new X500Name("CN=" + name);
    long now = System.currentTimeMillis();
    return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
        subject, BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000),
        subject, pair.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
  }

  /**
   * Passes true as the final flag, the same value later given to loadCertificate and deleteAlias,
   * so all of them work on the same store.
   */
  private void store(X509Certificate cert, String number) throws Exception {
    KeyStoreManager.storeCertificate(cert, number, new KeyStoreConfig(), context, true);
  }

  @Test
  public void loadCertificateGivesBackTheStoredCertificate() throws Exception {
    X509Certificate bob = contactCertificate("Bob");
    store(bob, "5551110001");

    assertEquals(bob, KeyStoreManager.loadCertificate("5551110001", context, true));
  }

  /**
   * Reads the file directly with a chosen password, bypassing KeyStoreManager, so a test can see
   * which password the file was written with; PKCS12 load throws when the password is wrong.
   */
  private KeyStore open(char[] password) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(
        new File(KeyStoreManager.getKeyStoreDir(context), "encryption_keystore"))) {
      ks.load(in, password);
    }
    return ks;
  }

  @Test
  public void theKeyStoreFileOpensOnlyWithTheInstallsOwnPassword() throws Exception {
    store(contactCertificate("Bob"), "5551110001");

    // The constant password must be rejected, which shows the file is saved under the per-install
    // password from getPassword.
    assertThrows(Exception.class, () -> open(CryptoConstants.keyStorePassword));
    assertTrue(open(KeyStoreManager.getPassword(context)).containsAlias("5551110001"));
  }

  @Test
  public void aKeyStoreFileWrittenWithTheOldPasswordIsStillRead() throws Exception {
    KeyPair pair = keyPair();
    X509Certificate own = certificate("Ann", pair);
    X509Certificate bob = contactCertificate("Bob");
    // Builds a file in the older layout by hand. The own key sits under signingKeyAlias with the
    // constant password, and a contact certificate sits under the phone number. The whole store is
    // saved with the constant password, so all three reads below must go through KeyStoreManager's
    // handling of that password.
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setKeyEntry(CryptoConstants.signingKeyAlias, pair.getPrivate(),
        CryptoConstants.keyStorePassword, new Certificate[] {own});
    ks.setCertificateEntry("5551110001", bob);
    try (FileOutputStream out = new FileOutputStream(
        new File(KeyStoreManager.getKeyStoreDir(context), "encryption_keystore"))) {
      ks.store(out, CryptoConstants.keyStorePassword);
    }

    assertEquals(pair.getPrivate(), KeyStoreManager.getPrivateKey(context));
    assertEquals(own, KeyStoreManager.getCertificate(context));
    assertEquals(bob, KeyStoreManager.loadCertificate("5551110001", context, true));
  }

  @Test
  public void deleteAliasRemovesOnlyThatCertificate() throws Exception {
    X509Certificate bob = contactCertificate("Bob");
    store(bob, "5551110001");
    store(contactCertificate("Cy"), "5551110002");

    // Two aliases are stored so the test can show that deleting one leaves the other readable.
    KeyStoreManager.deleteAlias("5551110002", context, true);

    Exception e = assertThrows(Exception.class,
        () -> KeyStoreManager.loadCertificate("5551110002", context, true));
    // The thrown exception carries a cause whose message names the missing alias.
    assertTrue(e.getCause().getMessage().contains("5551110002"));
    assertEquals(bob, KeyStoreManager.loadCertificate("5551110001", context, true));
  }

  @Test
  public void loadCertificateWithoutAKeyStoreFileThrowsNullPointerException() {
    // With no keystore file and the false flag, loading fails with a NullPointerException rather
    // than a checked exception, and this test fixes that behaviour.
    assertThrows(NullPointerException.class,
        () -> KeyStoreManager.loadCertificate("5551110001", context, false));
  }

  @Test
  public void resetKeysWipesKeysContactsAndMessages() throws Exception {
    // Creates the own key and certificate under the name CN=Ann, so getCertificate returns it on
    // the next line.
    MmsApp.getInstance().getCertificateResolver().resolveCertificate("CN=Ann", Collections.emptyList(), context);
    X509Certificate own = KeyStoreManager.getCertificate(context);
    store(contactCertificate("Bob"), "5551110001");
    // Bob is written under both flag values so the test can check that both stores are emptied by
    // the reset.
    KeyStoreManager.storeCertificate(contactCertificate("Bob"), "5551110001",
        new KeyStoreConfig(), context, false);
    // Seeds a contact and a secure message so that the wipe of the database can be checked after
    // the reset.
    DatabaseManager db = new DatabaseManager().open(context);
    ContactStore.saveContact(db, "Bob", "5551110001", true, true, true);
    SignedMessageItem message = new SignedMessageItem();
    message.setMessageHash("hash-a");
    message.setCoreMessage("text");
    SecureMessageStore.storeMessage(db, message);
    db.close();
    assertTrue(KeyStoreManager.isAvailable(context));

    String keyId = KeyStoreManager.resetKeys(context);

    // The returned key id is the hex SHA-256 of the DER encoding of the certificate held before
    // the reset. That is why `own` is captured first: afterwards getCertificate returns null.
    assertEquals(Pkcs7Util.toHex(MessageDigest.getInstance("SHA-256").digest(own.getEncoded())),
        keyId);
    assertFalse(KeyStoreManager.isAvailable(context));
    assertNull(KeyStoreManager.getCertificate(context));
    assertThrows(Exception.class,
        () -> KeyStoreManager.loadCertificate("5551110001", context, true));
    assertThrows(Exception.class,
        () -> KeyStoreManager.loadCertificate("5551110001", context, false));
    db.open(context);
    // A wiped contact lookup yields an entry with an empty number rather than null.
    assertEquals("", ContactStore.findByNumber(db, "5551110001").getNumber());
    assertNull(SecureMessageStore.findByMessageHash(db, "hash-a"));
    db.close();
  }

  @Test
  public void getCertificatePemWrapsTheOwnCertificate() throws Exception {
    MmsApp.getInstance().getCertificateResolver().resolveCertificate("CN=Ann", Collections.emptyList(), context);

    String pem = KeyStoreManager.getCertificatePem(context);

    String begin = "-----BEGIN CERTIFICATE-----\n";
    String end = "\n-----END CERTIFICATE-----\n";
    assertTrue(pem.startsWith(begin));
    assertTrue(pem.endsWith(end));
    // Base64.getDecoder is the basic decoder, which rejects line breaks, so this passes only if
    // the body between the markers is a single unwrapped Base64 line.
    byte[] body = Base64.getDecoder()
        .decode(pem.substring(begin.length(), pem.length() - end.length()));
    assertArrayEquals(KeyStoreManager.getCertificate(context).getEncoded(), body);
  }
}
