/*
 * Tests SecureMessageStore's encryption, hashing and message-table rules. The encryption tests
 * make the device's key through the app's certificate resolver and store that same certificate
 * under a phone number as a contact's key. A message encrypted to that number can then be
 * decrypted with the device's own private key. The table tests build rows with item() and check
 * how storeMessage, saveIfMissing and isCertSaved treat the certificate-saved flag and repeated
 * ids or hashes.
 */
package com.meltaria.ztextcore.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;

import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.crypto.Pkcs7Util;
import com.meltaria.ztextcore.core.entities.SignedMessageItem;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;

import crypto.store.KeyStoreConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecureMessageStoreTest {
  private static final String number = "5551230000";
  private final Context context = RuntimeEnvironment.getApplication();
  private final DatabaseManager db = new DatabaseManager();

  @Before
  public void open() {
    KeyStoreManager.clearCertificate(); // the own certificate is cached in a static field
    db.open(context);
  }

  @After
  public void close() {
    db.close();
  }

  /** Makes the own key and stores its certificate under the number, as a contact's key. */
  private String encryptToOwnKey(String text) throws Exception {
    MmsApp.getInstance().getCertificateResolver().resolveCertificate("CN=Ann", Collections.emptyList(), context);
    KeyStoreManager.storeCertificate(KeyStoreManager.getCertificate(context), number,
        new KeyStoreConfig(), context, true);
    // Encrypting to the number uses the certificate just stored under it, which is the device's
    // own.
    return SecureMessageStore.encryptMessage(text, Collections.singletonList(number), context);
  }

  @Test
  public void decryptMessageGivesBackTheEncryptedText() throws Exception {
    String encrypted = encryptToOwnKey("Meet at noon");

    // The result is PEM-style PKCS#7 text and must not contain the plaintext.
    assertTrue(encrypted.startsWith("-----BEGIN PKCS7-----"));
    assertFalse(encrypted.contains("noon"));
    assertEquals("Meet at noon", SecureMessageStore.decryptMessage(encrypted, context));
  }

  @Test
  public void messageNotAddressedToTheOwnKeyDecryptsToNull() throws Exception {
    String encrypted = encryptToOwnKey("Meet at noon");
    // Resolving again makes a new own key, so the earlier message was encrypted for a key the
    // device no longer holds; the store and Pkcs7Util both return null and don't throw.
    MmsApp.getInstance().getCertificateResolver().resolveCertificate("CN=Ann", Collections.emptyList(), context);

    assertNull(SecureMessageStore.decryptMessage(encrypted, context));
    assertNull(Pkcs7Util.decrypt(encrypted, KeyStoreManager.getPrivateKey(context),
        KeyStoreManager.getCertificate(context), "BC"));
  }

  @Test
  public void encryptMessageWithoutRecipientsThrows() {
    // A null and an empty recipient list both fail with the same generic message.
    for (List recipients : new List[] {null, Collections.emptyList()}) {
      Exception e = assertThrows(Exception.class,
          () -> SecureMessageStore.encryptMessage("hi", recipients, context));
      assertEquals("Unable to encrypt the message.", e.getMessage());
    }
  }

  @Test
  public void hashMessageIsLowercaseSha256Hex() {
    // The expected value is the SHA-256 of "abc" written as 64 lowercase hex characters.
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
        SecureMessageStore.hashMessage("abc"));
  }

  @Test
  public void storeMessageInsertsANewMessageMarkedCertSaved() {
    // Queried with the id 7, box 1 and date 1000 that item() gives, the check is false before any
    // row exists.
    assertFalse(SecureMessageStore.isCertSaved(db, 7, 1, 1000));

    SecureMessageStore.storeMessage(db, item(7, "hash-a", "text a"));

    // storeMessage inserts the row and sets the certificate-saved flag, and every field set by
    // item() comes back through findByMessageHash.
    assertTrue(SecureMessageStore.isCertSaved(db, 7, 1, 1000));
    SignedMessageItem found = SecureMessageStore.findByMessageHash(db, "hash-a");
    assertEquals(7, found.getMsgId());
    assertEquals(1, found.getBoxId());
    assertEquals(1000, found.getMessageDate());
    assertEquals("5551230000", found.getAddress());
    assertTrue(found.isTypeEncryptedMessage());
    // The signed-only type was never set, so it reads false while the other two types read true.
    assertFalse(found.isTypeSignedMessage());
    assertTrue(found.isTypeSignedAndEncrypted());
    assertTrue(found.isX509UserCertSaved());
    assertEquals("text a", found.getCoreMessage());
  }

  @Test
  public void storeMessageOfASavedMessageAddsNoRow() {
    SecureMessageStore.storeMessage(db, item(7, "hash-a", "text a"));

    // A second item with the same message id but another hash adds no row, and the second hash
    // can't be found.
    SecureMessageStore.storeMessage(db, item(7, "hash-b", "text b"));

    assertEquals(1, messages());
    assertNull(SecureMessageStore.findByMessageHash(db, "hash-b"));
  }

  @Test
  public void isCertSavedIsFalseForARowWithoutTheFlag() {
    // saveIfMissing inserts without the certificate-saved flag, so the row exists yet isCertSaved
    // stays false.
    SecureMessageStore.saveIfMissing(db, item(7, "hash-a", "text a"), "hash-a");

    assertFalse(SecureMessageStore.isCertSaved(db, 7, 1, 1000));
    assertFalse(SecureMessageStore.findByMessageHash(db, "hash-a").isX509UserCertSaved());
  }

  @Test
  public void storeMessageMarksAStoredRowWithoutTheFlag() {
    SecureMessageStore.saveIfMissing(db, item(7, "hash-a", "text a"), "hash-a");

    // storeMessage on that row sets the flag in place instead of adding a second row.
    SecureMessageStore.storeMessage(db, item(7, "hash-a", "text a"));

    assertEquals(1, messages());
    assertTrue(SecureMessageStore.isCertSaved(db, 7, 1, 1000));
  }

  @Test
  public void saveIfMissingSkipsAStoredHash() {
    SecureMessageStore.saveIfMissing(db, item(7, "hash-a", "text a"), "hash-a");

    // The hash passed as the third argument decides the skip: another message id and text with the
    // same hash are dropped, and the first text remains.
    SecureMessageStore.saveIfMissing(db, item(8, "hash-a", "text b"), "hash-a");

    assertEquals(1, messages());
    assertEquals("text a", SecureMessageStore.findByMessageHash(db, "hash-a").getCoreMessage());
  }

  @Test
  public void deleteAllMessagesRemovesMessagesButNotContacts() {
    SecureMessageStore.storeMessage(db, item(7, "hash-a", "text a"));
    SecureMessageStore.storeMessage(db, item(8, "hash-b", "text b"));
    ContactStore.saveContact(db, "Ann", number, true, true, true);

    // Returns the count of deleted message rows, while the contact table keeps its row.
    assertEquals(2, SecureMessageStore.deleteAllMessages(db));

    assertNull(SecureMessageStore.findByMessageHash(db, "hash-a"));
    assertEquals(0, messages());
    assertEquals(1, DatabaseUtils.queryNumEntries(db.getDatabase(), "contactinfo"));
  }

  /**
   * Every item shares box 1, date 1000 and the same address, and differs only in id, hash and
   * text; each is marked encrypted and signed-and-encrypted but not signed.
   */
  private static SignedMessageItem item(long msgId, String hash, String text) {
    SignedMessageItem item = new SignedMessageItem();
    item.setMsgId(msgId);
    item.setBoxId(1);
    item.setMessageDate(1000);
    item.setAddress(number);
    item.setTypeEncryptedMessage(true);
    item.setTypeSignedAndEncrypted(true);
    item.setMessageHash(hash);
    item.setCoreMessage(text);
    return item;
  }

  private long messages() {
    return DatabaseUtils.queryNumEntries(db.getDatabase(), "securemessageitem");
  }
}
