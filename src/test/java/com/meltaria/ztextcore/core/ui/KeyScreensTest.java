/*
 * Drives the key management screens end to end under Robolectric: the menu list, the view of the
 * device's own certificate, the list of contacts the key was sent to, the list of received keys
 * with its removal screen, and the form that creates a new own key. Helpers first seed state: the
 * own key through the certificate resolver, and contact rows in ContactStore with any received
 * certificate stored by number in KeyStoreManager. Each test then launches an activity through
 * AppDriver and clicks views or list rows. It reads back the started intents, alert messages and
 * stored data. Every click helper calls AppDriver.idle so that posted work and dialogs settle
 * before the assertions run. The removal test passes the intent built by the keys list to the
 * remove screen and feeds that screen's result back, so the two screens are checked as a pair.
 */
package com.meltaria.ztextcore.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltaria.ztextcore.core.AppDriver;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.StringIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.meltaria.ztextcore.core.crypto.CertificateUtil;
import com.meltaria.ztextcore.core.db.ContactStore;
import com.meltaria.ztextcore.core.db.DatabaseManager;
import com.meltaria.ztextcore.core.entities.ContactInfo;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;

import crypto.store.KeyStoreConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KeyScreensTest {

  /**
   * Contact numbers, which also key the stored certificates. The lists show them grouped with
   * dashes, so BOB appears as 555-000-0001.
   */
  private static final String BOB = "5550000001";
  private static final String DEE = "5550000002";
  private static final String CY = "5550000003";

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Resolves a certificate for subject "CN=Ann Lee" with no extra names, then returns the own
   * certificate as the key store now holds it. Tests compare screen text against this value, and
   * they also reuse it as a contact's received key.
   */
  private X509Certificate makeOwnKey() {
    MmsApp.getInstance().getCertificateResolver().resolveCertificate("CN=Ann Lee", Collections.emptyList(), context);
    return KeyStoreManager.getCertificate(context);
  }

  /** Saves a contact row; with a certificate, also stores it as the contact's received key. */
  private void contact(String name, String number, boolean keySent, X509Certificate received)
      throws Exception {
    // The fifth argument follows whether a certificate was given, so the contact row and the key
    // store agree on whether a received key exists.
    DatabaseManager db = new DatabaseManager().open(context);
    ContactStore.saveContact(db, name, number, keySent, received != null, false);
    db.close();
    if (received != null) {
      KeyStoreManager.storeCertificate(received, number, new KeyStoreConfig(), context, true);
    }
  }

  private boolean hasKey(String number) {
    // Any failure while loading counts as no key, so a removed key reads as false whether the load
    // returns null or throws.
    try {
      return KeyStoreManager.loadCertificate(number, context, true) != null;
    } catch (Exception e) {
      return false;
    }
  }

  private static ListView list(Activity activity, int id) {
    return (ListView) activity.findViewById(id);
  }

  private static String rowText(ListView listView, int pos, int textId) {
    // Builds the row fresh from the adapter with no recycled view, so the text reflects the
    // adapter's current state, such as the details toggle, without a layout pass.
    View row = listView.getAdapter().getView(pos, null, listView);
    return ((TextView) row.findViewById(textId)).getText().toString();
  }

  private static void tap(ListView listView, int pos) {
    // The position is passed as both position and id.
    listView.performItemClick(listView.getAdapter().getView(pos, null, listView), pos, pos);
    AppDriver.idle();
  }

  /** Clicks the view and gives the message of the alert that is then showing, if any. */
  private static String click(View view) {
    view.performClick();
    AppDriver.idle();
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    // Returns null when no alert exists or the latest one is already dismissed, so an alert closed
    // in an earlier step does not count as the answer to this click.
    return alert == null || !alert.isShowing() ? null : shadowOf(alert).getMessage().toString();
  }

  private static void answer(int button) {
    // Needs an alert to have been shown already; it presses the given button on the most recent
    // one.
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    AppDriver.idle();
  }

  private Class<?> startedByTapping(Activity activity, int pos) throws Exception {
    // Consumes the next started intent, so each call sees only what its own tap started; null
    // means the tap started no activity.
    tap(list(activity, ViewIds.LV_KEY_MANAGEMENT), pos);
    Intent next = shadowOf(activity).getNextStartedActivity();
    return next == null ? null : Class.forName(next.getComponent().getClassName());
  }

  @Test
  public void keyManagementListsFourRowsThatOpenTheirScreensOnlyWithAnOwnKeyOrCreateOne() throws Exception {
    Activity noKey = AppDriver.launch(KeyManagementActivity.class, null);
    ListView rows = list(noKey, ViewIds.LV_KEY_MANAGEMENT);
    assertEquals(4, rows.getAdapter().getCount());
    assertEquals(noKey.getString(StringIds.viewMyKeyTitle), rowText(rows, 0, ViewIds.nameText));
    assertEquals(noKey.getString(StringIds.sharedMyKeyTitle), rowText(rows, 1, ViewIds.nameText));
    assertEquals(noKey.getString(StringIds.keysIHaveTitle), rowText(rows, 2, ViewIds.nameText));
    // Without an own key, the first three rows start nothing.
    for (int pos = 0; pos < 3; pos++) {
      assertNull(startedByTapping(noKey, pos));
    }
    assertEquals(noKey.getString(StringIds.createMyKeyTitle), rowText(rows, 3, ViewIds.nameText));
    assertEquals(CreateMyKeyActivity.class, startedByTapping(noKey, 3));

    // A new activity is launched after the key is created, so the list is built from the new state
    // rather than from the first screen.
    makeOwnKey();
    Activity withKey = AppDriver.launch(KeyManagementActivity.class, null);
    assertEquals(ViewMyKeyActivity.class, startedByTapping(withKey, 0));
    assertEquals(SharedMyKeyActivity.class, startedByTapping(withKey, 1));
    assertEquals(KeysIHaveActivity.class, startedByTapping(withKey, 2));
    // With a key, the create row starts no activity and shows an alert instead; the next line
    // checks that alert's message.
    assertNull(startedByTapping(withKey, 3));
    assertEquals(withKey.getString(StringIds.KEY_ALERT_CREATE_KEY_FIRST_MSG),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void viewMyKeyShowsTheOwnSubjectAndFingerprint() {
    X509Certificate own = makeOwnKey();
    Activity screen = AppDriver.launch(ViewMyKeyActivity.class, null);
    String details = ((TextView) screen.findViewById(ViewIds.encryptionKeyDetailsText)).getText().toString();
    String print = ((TextView) screen.findViewById(ViewIds.encryptionFingerprintText)).getText().toString();
    assertEquals("CN=Ann Lee", CertificateUtil.subjectName(own));
    // Both views may carry a label before the value, so only the end of each text is compared.
    assertTrue(details, details.endsWith("CN=Ann Lee"));
    assertTrue(print, print.endsWith(CertificateUtil.fingerprint(own)));
    // Both sides of the endsWith check come from the same helper, so this also requires that the
    // helper not return a text starting with Unknown.
    assertFalse(CertificateUtil.fingerprint(own).startsWith("Unknown"));
  }

  @Test
  public void sharedMyKeyListsContactsWithTheKeySentAndResetClearsThem() throws Exception {
    // Bob has the key sent and Cy does not, so only Bob should be listed.
    contact("Bob", BOB, true, null);
    contact("Cy", CY, false, null);
    Activity screen = AppDriver.launch(SharedMyKeyActivity.class, null);
    ListView rows = list(screen, ViewIds.contactListView);
    assertEquals(1, rows.getAdapter().getCount());
    assertEquals("Bob", rowText(rows, 0, ViewIds.nameText));
    assertEquals("555-000-0001", rowText(rows, 0, ViewIds.detailText));

    Button reset = (Button) screen.findViewById(ViewIds.resetListButton);
    assertTrue(reset.isShown());
    assertTrue(reset.isEnabled());
    // Reset asks for confirmation first; nothing is cleared until the positive button is pressed.
    assertEquals(screen.getString(StringIds.resetListMessage), click(reset));
    answer(DialogInterface.BUTTON_POSITIVE);

    // After confirming, the same list view empties, the button disables, and no stored contact
    // keeps the key-sent mark.
    assertEquals(0, rows.getAdapter().getCount());
    assertFalse(reset.isEnabled());
    DatabaseManager db = new DatabaseManager().open(context);
    assertTrue(ContactStore.getEncryptKeyContacts(db).isEmpty());
    db.close();
  }

  /** Selects the row and starts the remove screen through the remove button. */
  private static Intent startRemoval(Activity keysIHave, int pos) {
    // The remove button is shown but disabled until a row is selected. The method returns the
    // intent without launching it, so a caller can start the remove screen with it.
    Button remove = (Button) keysIHave.findViewById(ViewIds.removeButton);
    assertTrue(remove.isShown());
    assertFalse(remove.isEnabled());
    tap(list(keysIHave, ViewIds.contactListView), pos);
    assertTrue(remove.isEnabled());
    remove.performClick();
    return shadowOf(keysIHave).getNextStartedActivity();
  }

  @Test
  public void keysIHaveListsReceivedKeysTogglesDetailsAndStartsRemoval() throws Exception {
    X509Certificate cert = makeOwnKey();
    // Bob has a received certificate and no key sent, while Cy has the key sent but no
    // certificate; only received keys are listed, so the count is 1.
    contact("Bob", BOB, false, cert);
    contact("Cy", CY, true, null);
    Activity screen = AppDriver.launch(KeysIHaveActivity.class, null);
    ListView rows = list(screen, ViewIds.contactListView);
    Button details = (Button) screen.findViewById(ViewIds.detailsButton);
    assertEquals(1, rows.getAdapter().getCount());
    assertEquals("Bob", rowText(rows, 0, ViewIds.nameText));
    assertEquals("555-000-0001", rowText(rows, 0, ViewIds.detailText));
    assertEquals(screen.getString(StringIds.showDetails), details.getText().toString());

    // Showing details expands each row's detail text to the number, the subject and the
    // fingerprint on separate lines, and the button switches to the hide label. A second click
    // restores both.
    details.performClick();
    assertEquals(screen.getString(StringIds.hideDetails), details.getText().toString());
    assertEquals("555-000-0001\n" + CertificateUtil.subjectName(cert) + "\n"
        + CertificateUtil.fingerprint(cert), rowText(rows, 0, ViewIds.detailText));
    details.performClick();
    assertEquals(screen.getString(StringIds.showDetails), details.getText().toString());
    assertEquals("555-000-0001", rowText(rows, 0, ViewIds.detailText));

    Intent removal = startRemoval(screen, 0);
    assertEquals(RemoveKeyActivity.class.getName(), removal.getComponent().getClassName());
    // The intent carries the ContactInfo list under "RemoveKeyList", holding only the tapped
    // contact, marked as selected.
    ArrayList<ContactInfo> passed = removal.getParcelableArrayListExtra("RemoveKeyList");
    assertEquals(1, passed.size());
    assertEquals(BOB, passed.get(0).getNumber());
    assertTrue(passed.get(0).isSelected());
  }

  @Test
  public void removeKeyAsksRemovesTheKeysReturnsOkAndKeysIHaveReloads() throws Exception {
    X509Certificate cert = makeOwnKey();
    // Bob and Dee hold the same certificate, so the test can show that removing Bob's key leaves
    // Dee's in place.
    contact("Bob", BOB, false, cert);
    contact("Dee", DEE, false, cert);
    Activity keysIHave = AppDriver.launch(KeysIHaveActivity.class, null);
    Intent removal = startRemoval(keysIHave, 0);

    // The remove screen is launched with the exact intent the keys list built, and it lists only
    // the selected contact.
    Activity remove = AppDriver.launch(RemoveKeyActivity.class, removal);
    ListView rows = list(remove, ViewIds.contactList);
    assertEquals(1, rows.getAdapter().getCount());
    assertEquals("Bob", rowText(rows, 0, ViewIds.nameText));
    assertEquals(remove.getString(StringIds.removeKeyMessage),
        click(remove.findViewById(ViewIds.removeButton)));
    // The key is still present while the confirmation alert is open.
    assertTrue(hasKey(BOB));
    answer(DialogInterface.BUTTON_POSITIVE);

    // Confirming removes Bob's key and turns off his encryption flag, leaves Dee untouched, and
    // shows a second alert reporting the removal.
    assertEquals(remove.getString(StringIds.keyRemovedMessage),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertFalse(hasKey(BOB));
    assertTrue(hasKey(DEE));
    DatabaseManager db = new DatabaseManager().open(context);
    assertFalse(ContactStore.findByNumber(db, BOB).isEncryptionEnabled());
    assertTrue(ContactStore.findByNumber(db, DEE).isEncryptionEnabled());
    db.close();
    // Dismissing the second alert finishes the screen with RESULT_OK and key_removed set to true.
    answer(DialogInterface.BUTTON_POSITIVE);
    assertTrue(remove.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(remove).getResultCode());
    Intent data = shadowOf(remove).getResultIntent();
    assertTrue(data.getBooleanExtra("key_removed", false));

    // Delivering that result to the keys list makes it reload, so only Dee remains.
    shadowOf(keysIHave).receiveResult(removal, Activity.RESULT_OK, data);
    AppDriver.idle();
    ListView left = list(keysIHave, ViewIds.contactListView);
    assertEquals(1, left.getAdapter().getCount());
    assertEquals("Dee", rowText(left, 0, ViewIds.nameText));
  }

  @Test
  public void createMyKeyChecksTheFormThenReplacesTheOwnKey() throws Exception {
    X509Certificate before = makeOwnKey();
    Activity form = AppDriver.launch(CreateMyKeyActivity.class, null);
    // Each case holds a name, a phone, an email and the alert message expected after pressing
    // create. Only the last case is fully valid. A nine-digit phone and an email without @ count
    // as invalid.
    String[][] cases = {
        {"", "5551234567", "bo@example.com", form.getString(StringIds.nameRequired)},
        {"Bo Ray", "", "bo@example.com", form.getString(StringIds.phoneRequired)},
        {"Bo Ray", "5551234567", "", form.getString(StringIds.emailRequired)},
        {"Bo Ray", "555123456", "bo@example.com", form.getString(StringIds.invalidPhoneNumber)},
        {"Bo Ray", "5551234567", "bo.example.com", form.getString(StringIds.invalidEmail)},
        {"Bo Ray", "5551234567", "bo@example.com", form.getString(StringIds.keyCreatedMessage)},
    };
    for (String[] c : cases) {
      ((EditText) form.findViewById(ViewIds.nameText)).setText(c[0]);
      ((EditText) form.findViewById(ViewIds.phoneText)).setText(c[1]);
      ((EditText) form.findViewById(ViewIds.emailText)).setText(c[2]);
      assertEquals(c[3], click(form.findViewById(ViewIds.createKeyButton)));
      // A rejected form keeps the old own key, and answering its alert leaves the form open for
      // the next case. The success alert is answered only after the new key is checked.
      if (!c[3].equals(form.getString(StringIds.keyCreatedMessage))) {
        assertEquals(before, KeyStoreManager.getCertificate(context));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(form.isFinishing());
      }
    }
    X509Certificate after = KeyStoreManager.getCertificate(context);
    assertNotEquals(before, after);
    assertEquals("CN=Bo Ray", CertificateUtil.subjectName(after));
    // X.509 general names list type 6 (a URI) for the phone as "tel:" plus the digits, and type 1
    // (an email address) for the email.
    assertEquals("[[6, tel:5551234567], [1, bo@example.com]]", String.valueOf(after.getSubjectAlternativeNames()));
    answer(DialogInterface.BUTTON_POSITIVE);
    assertTrue(form.isFinishing());
  }
}
