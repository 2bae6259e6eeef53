/*
 * Robolectric tests of the conversation list, the factory reset in the security settings, and the
 * two screens that set the expiry time of sent secure messages. Data is seeded into the app
 * database, the key store, the contact store and shared preferences, and then the screens are
 * driven through AppDriver. The factory reset test carries the settings screen's result back to
 * the conversation list by hand, so the list's reaction to a reset can be checked.
 */
package com.meltaria.ztextcore.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meltaria.ztextcore.core.AppDriver;
import com.meltaria.ztextcore.core.ExpireTime;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.StringIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.meltaria.ztextcore.core.db.ContactStore;
import com.meltaria.ztextcore.core.db.DatabaseManager;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;
import com.ts.data.IdentityKeyAccessor;

import crypto.store.KeyStoreConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Clicks the given button on the newest alert, then idles so its handler has run.
   */
  private static void answerAlert(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    AppDriver.idle();
  }

  private long insert(String table, ContentValues values) {
    return IdentityKeyAccessor.getInstance(context).getWritableDatabase().insert(table, null, values);
  }

  /**
   * An expires_at of 0 keeps the message listed in the test below; a time in the past hides it.
   */
  private void addMessage(long threadId, String body, long date, long expiresAt) {
    ContentValues message = new ContentValues();
    message.put("thread_id", threadId);
    message.put("body", body);
    message.put("date", date);
    message.put("type", 1);
    message.put("expires_at", expiresAt);
    insert("messages", message);
  }

  @Test
  public void conversationListShowsEachThreadsLatestUnexpiredMessage() throws Exception {
    Activity empty = AppDriver.launch(ConversationListActivity.class, null);
    // With no threads, the list's empty view shows the no-conversations text.
    assertEquals(empty.getString(StringIds.noConversations),
        ((TextView) AppDriver.loadedList(empty).getEmptyView()).getText().toString());

    ContentValues thread = new ContentValues();
    thread.put("recipients", "5551234567");
    long threadId = insert("threads", thread);
    long now = System.currentTimeMillis();
    addMessage(threadId, "hello", now - 2000, 0);
    // "secret" is newer than "hello" but expired 500 ms ago, so "hello" must be shown as the
    // thread's latest message.
    addMessage(threadId, "secret", now - 1000, now - 500);
    // Reuses the same ContentValues with new recipients to insert a second thread.
    thread.put("recipients", "5550000001");
    // A body that starts with a PEM certificate header is shown as the key message text, not as
    // its body.
    addMessage(insert("threads", thread), "-----BEGIN CERTIFICATE-----\nMII", now - 3000, 0);

    ListAdapter adapter = AppDriver.loadedList(AppDriver.launch(ConversationListActivity.class, null)).getAdapter();
    assertEquals(2, adapter.getCount());
    // Row 0 is the thread whose latest unexpired message is newest, at now - 2000.
    android.view.View row = adapter.getView(0, null, null);
    assertEquals("5551234567", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    assertEquals("hello", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    row = adapter.getView(1, null, null);
    assertEquals(empty.getString(StringIds.keyMessageText),
        ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
  }

  @Test
  public void factoryResetAsksTwiceWipesEverythingAndRestartsTheApp() throws Exception {
    // Seeds every store the reset must clear: the app key, a stored certificate for a number, a
    // contact, an identity row and the expiry preference.
    MmsApp.getInstance().getCertificateResolver().resolveCertificate("CN=Ann", Collections.emptyList(), context);
    KeyStoreManager.storeCertificate(KeyStoreManager.getCertificate(context), "5551234567",
        new KeyStoreConfig(), context, true);
    DatabaseManager db = new DatabaseManager().open(context);
    ContactStore.saveContact(db, "Bob", "5551234567", true, true, false);
    db.close();
    ContentValues identity = new ContentValues();
    identity.put("recipient", "5551234567");
    identity.put("key", "abc");
    insert("identities", identity);
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("SentSecureMessageExpireTimePreference", ExpireTime.OneDay.name()).commit();

    Activity conversations = AppDriver.launch(ConversationListActivity.class, null);
    // Menu item id 1 starts the security settings. Its intent is kept so the result can be
    // delivered back later.
    assertTrue(shadowOf(conversations).clickMenuItem(1));
    Intent toSettings = shadowOf(conversations).getNextStartedActivity();
    Activity settings = AppDriver.launch(SecuritySettingsActivity.class, toSettings);

    ListView list = (ListView) settings.findViewById(ViewIds.securitySettingsList);
    // Position 2 of the settings list is the factory reset. Its row view is passed as the clicked
    // view.
    list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
    answerAlert(DialogInterface.BUTTON_POSITIVE);
    // After the first confirmation the key still exists, so one answer is not enough.
    assertTrue(KeyStoreManager.isAvailable(context));
    answerAlert(DialogInterface.BUTTON_POSITIVE);
    // The second confirmation performs the reset and then reports that it is complete.
    assertEquals(settings.getString(StringIds.resetCompleteMessage),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

    assertFalse(KeyStoreManager.isAvailable(context));
    db = new DatabaseManager().open(context);
    assertTrue(ContactStore.getKeyReceivedContacts(db).isEmpty());
    db.close();
    assertEquals(0, DatabaseUtils.queryNumEntries(
        IdentityKeyAccessor.getInstance(context).getReadableDatabase(), "identities"));
    // The expiry preference reads as NotSet once it is wiped.
    assertEquals(ExpireTime.NotSet, MmsApp.getExpireTime(context));

    answerAlert(DialogInterface.BUTTON_POSITIVE);
    assertTrue(settings.isFinishing());
    // The finished screen's result code and intent are handed to the conversation list, which then
    // moves on to profile creation.
    shadowOf(conversations).receiveResult(toSettings, shadowOf(settings).getResultCode(),
        shadowOf(settings).getResultIntent());
    assertEquals(CreateProfileActivity.class, AppDriver.follow(conversations).getClass());
  }

  @Test
  public void chosenExpiryTimeIsStoredAndTheFirstChoiceGoesOnToTheConversations() throws Exception {
    Activity change = AppDriver.launch(ChangeSecureMessageSettingsActivity.class, null);
    // Choosing a radio button stores the time immediately, before OK is pressed.
    change.findViewById(ViewIds.radioButtonOneWeek).performClick();
    assertEquals(ExpireTime.OneWeek, MmsApp.getExpireTime(context));
    change.findViewById(ViewIds.okButton).performClick();
    assertTrue(change.isFinishing());
    // On the change screen, OK only closes it and starts nothing.
    assertNull(shadowOf(change).getNextStartedActivity());

    // Clearing all preferences removes the stored time, as on a first choice.
    PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
    Activity set = AppDriver.launch(SetSecureMessageSettingsActivity.class, null);
    // OK stays disabled until a time is chosen.
    assertFalse(set.findViewById(ViewIds.okButton).isEnabled());
    set.findViewById(ViewIds.radioButtonFiveMinutes).performClick();
    set.findViewById(ViewIds.okButton).performClick();
    assertEquals(ExpireTime.FiveMinutes, MmsApp.getExpireTime(context));
    assertEquals(ConversationListActivity.class, AppDriver.follow(set).getClass());
  }
}
