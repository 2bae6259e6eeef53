/*
 * End-to-end Robolectric tests of messaging: the thread list, sending through the shadow
 * SmsManager, and send failures. They also cover key exchange by sending the own certificate as
 * PEM, receiving SMS-DELIVER broadcasts built from hand-made PDUs, and encrypted messages that
 * expire. State is spread over IdentityKeyAccessor's database (threads, messages, identities),
 * DatabaseManager's contact table with its key flags, KeyStoreManager's keys and a preference
 * holding the expiry time. Tests must create the own key with makeKey and set the contact flags
 * before opening a thread, because the screen reads them when it opens. Sent work runs in
 * services, so tests call runStartedServices before checking what was sent.
 */
package com.meltaria.ztextcore.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.meltaria.ztextcore.core.AppDriver;
import com.meltaria.ztextcore.core.ExpireTime;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.StringIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.meltaria.ztextcore.core.crypto.CryptoConstants;
import com.meltaria.ztextcore.core.crypto.Pkcs7Util;
import com.meltaria.ztextcore.core.db.ContactStore;
import com.meltaria.ztextcore.core.db.DatabaseManager;
import com.meltaria.ztextcore.core.db.SecureMessageStore;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;
import com.ts.data.IdentityKeyAccessor;
import com.ts.data.MessageFlags;

import crypto.store.KeyStoreConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {
  /**
   * Ten digits without formatting; the send test types "(555) 123-4567" and expects the SMS to go
   * to this form.
   */
  private static final String BOB = "5551234567";

  private final Context context = RuntimeEnvironment.getApplication();
  private final IdentityKeyAccessor store = IdentityKeyAccessor.getInstance(context);

  @Before
  public void chooseExpiryTime() {
    // The static certificate cache is cleared so that the key from one test does not carry over.
    // The one-hour expiry is chosen so the encrypted-send test can check the stored expires_at.
    KeyStoreManager.clearCertificate();
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("SentSecureMessageExpireTimePreference", ExpireTime.OneHour.name()).commit();
  }

  private static ShadowSmsManager sms() {
    // The shadow of the SmsManager for the default subscription records every multipart send.
    return shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()));
  }

  private static String lastSmsText() {
    // The recorded parts are joined so long texts such as a PEM can be compared whole.
    return TextUtils.join("", sms().getLastSentMultipartTextMessageParams().getParts());
  }

  private void contact(boolean keySent, boolean keyReceived) {
    DatabaseManager db = new DatabaseManager().open(context);
    // The two flags are whether the own key was sent to Bob and whether his key was received; the
    // last flag is always false here.
    ContactStore.saveContact(db, "Bob", BOB, keySent, keyReceived, false);
    db.close();
  }

  /** An SMS-DELIVER of the text from the number, in UCS-2 parts of 70 characters. */
  private void deliver(String from, String text) throws Exception {
    // Rounds up to whole 70-character parts: 8 characters give 1 part, 140 give 2 and 141 give 3.
    // All parts go in one pdus array with no concatenation header, so the receiver joins them in
    // order.
    Object[] pdus = new Object[(text.length() + 69) / 70];
    for (int i = 0; i < pdus.length; i++) {
      ByteArrayOutputStream pdu = new ByteArrayOutputStream();
      // The third byte is the address length in digits, for example 10 for BOB, and the packed
      // digits follow.
      pdu.write(new byte[] {0, 4, (byte) from.length(), (byte) 0x81});
      for (int d = 0; d < from.length(); d += 2) {
        // Packs two digits per byte, with the later digit in the high nibble. "5551234567" becomes
        // 0x55 0x15 0x32 0x54 0x76. An odd-length number pads the last high nibble with 0xF, so
        // "123" gives 0x21 0xF3.
        int high = d + 1 < from.length() ? from.charAt(d + 1) - '0' : 0xF;
        pdu.write((high << 4) | (from.charAt(d) - '0'));
      }
      // UTF-16BE takes two bytes per character, so a full part of 70 characters has a 140-byte
      // body.
      byte[] body = text.substring(i * 70, Math.min(text.length(), i * 70 + 70)).getBytes(StandardCharsets.UTF_16BE);
      // The fixed bytes between the address and the body are the same for every part; the last
      // byte is the body length in bytes, e.g. 16 for the 8-character "Hi there".
      pdu.write(new byte[] {0, 8, 0x52, 0x11, 0x51, 0x21, 0x43, 0, 0, (byte) body.length});
      pdu.write(body);
      pdus[i] = pdu.toByteArray();
    }
    context.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
        .putExtra("pdus", pdus).putExtra("format", "3gpp"));
    // The receiver hands its work on to a service, so the main looper is idled first and then the
    // started services are run.
    AppDriver.idle();
    AppDriver.runStartedServices();
  }

  private static String text(List<View> rows, int row, int id) {
    return ((TextView) rows.get(row).findViewById(id)).getText().toString();
  }

  private Activity openThread(long threadId) {
    return AppDriver.launch(ConversationActivity.class, new Intent().putExtra("thread_id", threadId));
  }

  private Cursor messagesOf(long threadId) {
    // Reads the raw rows in insert order and leaves the cursor on the first one; callers read
    // body, type, flags and expires_at by index 0 to 3.
    Cursor cursor = store.getReadableDatabase().rawQuery(
        "SELECT body, type, flags, expires_at FROM messages WHERE thread_id = ? ORDER BY _id", new String[] {"" + threadId});
    cursor.moveToFirst();
    return cursor;
  }

  private String makeKey(String name) {
    // Creates a new own key and certificate for the name, replacing the previous own key, and
    // returns it as PEM; the checked exception is rethrown so callers need no try block.
    MmsApp.getInstance().getCertificateResolver().resolveCertificate("CN=" + name, Collections.emptyList(), context);
    try {
      return KeyStoreManager.getCertificatePem(context);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void threadOpensFromTheListShowsItsMessagesMarksThemReadAndDropsExpiredOnes() throws Exception {
    contact(true, false);
    long threadId = store.getThreadId(BOB);
    long now = System.currentTimeMillis();
    // The arguments are thread, address, body, date, type, flags and expires_at. A type-1 row
    // shows the sender's number in its status, and a type-32 row shows the sent label.
    long received = store.insertMessage(threadId, BOB, "hi", now - 3000, 1, 0, 0);
    store.insertMessage(threadId, BOB, "hello", now - 2000, 32, MessageFlags.READ, 0);
    // A protected message whose expiry was 500 ms ago, so the list must leave it out and show only
    // two rows.
    store.insertMessage(threadId, BOB, "gone", now - 1000, 32, MessageFlags.PROTECTED, now - 500);

    Activity list = AppDriver.launch(ConversationListActivity.class, null);
    // The click passes no view, position 0 and the thread id; follow then launches the activity
    // the list started.
    AppDriver.loadedList(list).performItemClick(null, 0, threadId);
    Activity conversation = AppDriver.follow(list);
    assertEquals(ConversationActivity.class, conversation.getClass());
    assertEquals(BOB, conversation.getTitle().toString());

    List<View> rows = AppDriver.loadedRows(conversation);
    assertEquals(2, rows.size());
    assertEquals("hi", text(rows, 0, ViewIds.messageBody));
    assertTrue(text(rows, 0, ViewIds.messageStatus).startsWith(BOB));
    assertEquals("hello", text(rows, 1, ViewIds.messageBody));
    assertTrue(text(rows, 1, ViewIds.messageStatus).startsWith(context.getString(StringIds.sentText)));
    assertTrue(MessageFlags.isRead(received));
  }

  @Test
  public void newMessageIsSentAsSmsAndAFailedSendShowsAsFailed() throws Exception {
    Activity list = AppDriver.launch(ConversationListActivity.class, null);
    // Menu item 2 opens a new, empty conversation.
    assertTrue(shadowOf(list).clickMenuItem(2));
    ConversationActivity conversation = (ConversationActivity) AppDriver.follow(list);
    ((EditText) conversation.findViewById(ViewIds.recipientsEditor)).setText("(555) 123-4567, ");
    conversation.composeText.setText("Hello Bob");
    conversation.sendButton.performClick();
    AppDriver.runStartedServices();

    assertEquals(BOB, sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
    assertEquals("Hello Bob", lastSmsText());
    assertEquals("", conversation.composeText.getText().toString());
    long threadId = store.getThreadId(BOB);
    Cursor sent = messagesOf(threadId);
    assertEquals("Hello Bob", sent.getString(0));
    assertEquals(32, sent.getInt(1));

    // The sent PendingIntent's saved intent is broadcast again with the generic failure result,
    // which the app's handler takes as a failed send.
    Intent sentResult = shadowOf(sms().getLastSentMultipartTextMessageParams().getSentIntents().get(0)).getSavedIntent();
    context.sendOrderedBroadcast(sentResult, null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
    AppDriver.idle();
    AppDriver.runStartedServices();
    sent = messagesOf(threadId);
    // After the failure the row's type changes from 32 to 64 and the FAILED flag is set.
    assertEquals(64, sent.getInt(1));
    assertTrue((sent.getInt(2) & MessageFlags.FAILED) != 0);

    conversation.composeText.setText("Again");
    // The keyboard's send action sends just as the button does.
    conversation.composeText.onEditorAction(EditorInfo.IME_ACTION_SEND);
    AppDriver.runStartedServices();
    assertEquals("Again", lastSmsText());
    List<View> rows = AppDriver.loadedRows(openThread(threadId));
    // Row 0 is the first, failed message, so it shows the send-failed label.
    assertTrue(text(rows, 0, ViewIds.messageStatus).startsWith(context.getString(StringIds.sendFailedText)));
  }

  @Test
  public void sendMyKeySendsTheCertificateAndMarksTheContactAsHavingIt() throws Exception {
    String pem = makeKey("Ann");
    contact(false, true);
    Activity conversation = openThread(store.getThreadId(BOB));
    // Menu item 1 sends the own key; the SMS text is exactly the PEM from makeKey.
    assertTrue(shadowOf(conversation).clickMenuItem(1));
    AppDriver.runStartedServices();

    assertEquals(pem, lastSmsText());
    DatabaseManager db = new DatabaseManager().open(context);
    // Sending the key marks Bob as having it, and the thread then shows the key-sent label instead
    // of the PEM text.
    assertEquals(1, ContactStore.getEncryptKeyContacts(db).size());
    db.close();
    assertEquals(context.getString(StringIds.keySentText), text(AppDriver.loadedRows(conversation), 0, ViewIds.messageBody));
  }

  @Test
  public void receivedMessagesAreStoredWithANotificationAndAKeyCanBeSavedByTappingIt() throws Exception {
    String bobsKey = makeKey("Bob");
    // Bob's PEM is captured first, then Ann's key replaces it, so this install acts as Ann
    // receiving Bob's key.
    makeKey("Ann");
    deliver(BOB, "Hi there");
    deliver(BOB, bobsKey);

    long threadId = store.getThreadId(BOB);
    Cursor received = messagesOf(threadId);
    assertEquals("Hi there", received.getString(0));
    assertEquals(1, received.getInt(1));
    // A received plain message has type 1 and is flagged NOTIFIED.
    assertTrue((received.getInt(2) & MessageFlags.NOTIFIED) != 0);
    received.moveToNext();
    assertEquals(bobsKey, received.getString(0));
    // A received key is stored with its PEM as the body and is LOCKED until it is saved.
    assertTrue((received.getInt(2) & MessageFlags.LOCKED) != 0);
    NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Two deliveries leave one notification.
    assertEquals(1, shadowOf(notifications).getAllNotifications().size());

    contact(true, false);
    List<View> rows = AppDriver.loadedRows(openThread(threadId));
    assertEquals(context.getString(StringIds.keyReceivedText), text(rows, 1, ViewIds.messageBody));
    // Tapping the received-key row saves it: the same view switches to the saved label and the
    // certificate is stored under Bob's number. Bob is marked as key received, one identity row is
    // added and LOCKED is cleared.
    rows.get(1).performClick();
    assertEquals(context.getString(StringIds.keySavedText), text(rows, 1, ViewIds.messageBody));
    assertEquals("CN=Bob", KeyStoreManager.loadCertificate(BOB, context, true).getSubjectDN().getName());
    DatabaseManager db = new DatabaseManager().open(context);
    assertEquals(1, ContactStore.getKeyReceivedContacts(db).size());
    db.close();
    assertEquals(1, android.database.DatabaseUtils.queryNumEntries(store.getReadableDatabase(), "identities"));
    received = messagesOf(threadId);
    received.moveToNext();
    assertFalse((received.getInt(2) & MessageFlags.LOCKED) != 0);
  }

  @Test
  public void messagesToContactsWithKeysGoEncryptedAndReceivedOnesShowDecrypted() throws Exception {
    makeKey("Ann");
    // The own certificate is stored as Bob's, so a message encrypted to Bob can be decrypted with
    // the own key. That is why decryptMessage works and why the delivered copy shows plain text.
    KeyStoreManager.storeCertificate(KeyStoreManager.getCertificate(context), BOB, new KeyStoreConfig(), context, true);
    contact(true, true);
    ConversationActivity conversation = (ConversationActivity) openThread(store.getThreadId(BOB));
    conversation.composeText.setText("Secret");
    long before = System.currentTimeMillis();
    conversation.sendButton.performClick();
    AppDriver.idle();
    AppDriver.runStartedServices();

    String sent = lastSmsText();
    assertTrue(sent.startsWith(CryptoConstants.pkcs7BeginMarker));
    assertEquals("Secret", SecureMessageStore.decryptMessage(sent, context));
    Cursor stored = messagesOf(store.getThreadId(BOB));
    // The local copy keeps the plain text, is flagged PROTECTED and expires at least one hour
    // after the send.
    assertEquals("Secret", stored.getString(0));
    assertTrue((stored.getInt(2) & MessageFlags.PROTECTED) != 0);
    assertTrue(stored.getLong(3) >= before + ExpireTime.OneHour.getDurationMillis());

    deliver(BOB, sent);
    List<View> rows = AppDriver.loadedRows(openThread(store.getThreadId(BOB)));
    // Row 0 is the sent copy, so the delivered message is row 1.
    assertEquals("Secret", text(rows, 1, ViewIds.messageBody));
  }

  @Test
  public void anEncryptionFailureShowsItsAlertAndKeepsTheText() throws Exception {
    makeKey("Ann");
    // Bob is flagged as having keys, but no certificate is stored for him, so encryption fails: an
    // alert appears, the text stays in the compose box and nothing is sent.
    contact(true, true);
    ConversationActivity conversation = (ConversationActivity) openThread(store.getThreadId(BOB));
    conversation.composeText.setText("Secret");
    conversation.sendButton.performClick();
    AppDriver.idle();
    assertEquals(context.getString(StringIds.errorEncryptingMessage),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertEquals("Secret", conversation.composeText.getText().toString());
    assertNull(sms().getLastSentMultipartTextMessageParams());
  }

  @Test
  public void longPressCopiesTheMessageTextToTheComposeBox() throws Exception {
    contact(true, false);
    long threadId = store.getThreadId(BOB);
    store.insertMessage(threadId, BOB, "copy me", System.currentTimeMillis(), 1, 0, 0);
    ConversationActivity conversation = (ConversationActivity) openThread(threadId);
    // A long press on the row copies its body into the compose box.
    AppDriver.loadedRows(conversation).get(0).performLongClick();
    AppDriver.idle();
    assertEquals("copy me", conversation.composeText.getText().toString());
  }

  @Test
  public void aLoneRecipientWithoutKeysIsOfferedTheKeyExchangeUntilExempted() throws Exception {
    String pem = makeKey("Ann");
    long threadId = store.getThreadId(BOB);
    Activity conversation = openThread(threadId);
    // With no contact keys and no exemption, opening the thread starts AutoInitiateActivity.
    Intent offer = shadowOf(conversation).getNextStartedActivity();
    assertEquals(AutoInitiateActivity.class.getName(), offer.getComponent().getClassName());

    Activity autoInitiate = AppDriver.launch(AutoInitiateActivity.class, offer);
    autoInitiate.findViewById(ViewIds.initiateButton).performClick();
    // The initiate choice's result is passed back to the conversation, which then sends the own
    // PEM.
    shadowOf(conversation).receiveResult(offer, shadowOf(autoInitiate).getResultCode(), null);
    AppDriver.runStartedServices();
    assertEquals(pem, lastSmsText());

    long otherThread = store.getThreadId("5550000001");
    offer = shadowOf(openThread(otherThread)).getNextStartedActivity();
    autoInitiate = AppDriver.launch(AutoInitiateActivity.class, offer);
    // Choosing exempt closes the offer, and opening that thread again starts nothing.
    autoInitiate.findViewById(ViewIds.exemptButton).performClick();
    assertTrue(autoInitiate.isFinishing());
    assertNull(shadowOf(openThread(otherThread)).getNextStartedActivity());
  }

  @Test
  public void verifyKeysShowsBothFingerprints() throws Exception {
    makeKey("Bob");
    byte[] bobs = KeyStoreManager.getCertificate(context).getEncoded();
    // Bob's certificate is kept as the contact certificate, then Ann becomes the own key. The
    // cache is cleared so getCertificate reads Ann's certificate from the store.
    KeyStoreManager.storeCertificate(KeyStoreManager.getCertificate(context), BOB, new KeyStoreConfig(), context, true);
    makeKey("Ann");
    KeyStoreManager.clearCertificate();
    byte[] mine = KeyStoreManager.getCertificate(context).getEncoded();
    contact(true, true);

    Activity conversation = openThread(store.getThreadId(BOB));
    // Menu item 2 opens the verify screen. Both fingerprints are the hex SHA-256 of the DER bytes,
    // and the digest resets after each digest call, so it can be reused.
    assertTrue(shadowOf(conversation).clickMenuItem(2));
    Activity verify = AppDriver.follow(conversation);
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    assertEquals(Pkcs7Util.toHex(sha.digest(mine)), ((TextView) verify.findViewById(ViewIds.myFingerprint)).getText().toString());
    assertEquals(Pkcs7Util.toHex(sha.digest(bobs)), ((TextView) verify.findViewById(ViewIds.theirFingerprint)).getText().toString());
  }
}
