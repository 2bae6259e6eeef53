/*
 * Robolectric tests of the profile form, the login routing and the PIN change. They type into
 * fields by view id, press buttons, and read the message of any alert that results. The tests
 * check that rejected input leaves KeyStoreManager without a key, that a valid form creates a
 * certificate carrying the name, phone and email, and that the PIN kept by KeyStoreManager changes
 * only when the old PIN is right and the new ones match.
 */
package com.meltaria.ztextcore.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.meltaria.ztextcore.core.AppDriver;
import com.meltaria.ztextcore.core.ExpireTime;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.StringIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.meltaria.ztextcore.core.crypto.CertificateUtil;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

  /**
   * The Robolectric application, used for KeyStoreManager and shared preferences.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  private static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  /** Clicks the button and gives the message of the alert it shows, if any. */
  private static String click(Activity activity, int buttonId) {
    // Idles after the click so any alert the handler shows is already up.
    activity.findViewById(buttonId).performClick();
    AppDriver.idle();
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    // The latest dialog is still returned after it is dismissed, so isShowing separates a new
    // alert from an old one. Null means no alert.
    return alert == null || !alert.isShowing() ? null : shadowOf(alert).getMessage().toString();
  }

  private String createProfile(Activity form, String name, String phone, String email) {
    type(form, ViewIds.nameInput, name);
    type(form, ViewIds.phoneInput, phone);
    type(form, ViewIds.emailInput, email);
    String message = click(form, ViewIds.okButton);
    // Dismisses the error alert so that the next attempt on the same form starts with no dialog
    // showing.
    if (message != null) {
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      AppDriver.idle();
    }
    return message;
  }

  @Test
  public void createProfileChecksTheFormThenMakesTheKeyAndGoesOn() throws Exception {
    Activity form = AppDriver.launch(CreateProfileActivity.class, null);
    // Each empty field, a six-digit phone number and an email without "@" all get their own
    // message.
    assertEquals(form.getString(StringIds.nameRequired), createProfile(form, "", "5551234567", "ann@example.com"));
    assertEquals(form.getString(StringIds.phoneRequired), createProfile(form, "Ann Lee", "", "ann@example.com"));
    assertEquals(form.getString(StringIds.emailRequired), createProfile(form, "Ann Lee", "5551234567", ""));
    assertEquals(form.getString(StringIds.invalidPhoneLength), createProfile(form, "Ann Lee", "555123", "ann@example.com"));
    assertEquals(form.getString(StringIds.invalidEmail), createProfile(form, "Ann Lee", "5551234567", "ann.example.com"));
    // None of the refused attempts created a key.
    assertFalse(KeyStoreManager.isAvailable(context));

    // Dashes in the phone number are accepted, and no alert is shown.
    assertEquals(null, createProfile(form, "Ann Lee", "555-123-4567", "ann@example.com"));
    assertEquals("CN=Ann Lee", CertificateUtil.subjectName(KeyStoreManager.getCertificate(context)));
    // Subject alternative names use the X.509 GeneralName tags, 6 for the URI "tel:" with the
    // number as typed and 1 for the email.
    assertEquals("[[6, tel:555-123-4567], [1, ann@example.com]]",
        String.valueOf(KeyStoreManager.getCertificate(context).getSubjectAlternativeNames()));
    Activity next = AppDriver.follow(form);
    assertEquals(SetSecureMessageSettingsActivity.class, next.getClass());
  }

  @Test
  public void loginGoesToTheConversationsWithAKeyAndToCreateProfileWithout() throws Exception {
    Activity login = AppDriver.launch(LoginActivity.class, null);
    // OK stays disabled until a PIN is typed.
    assertFalse(login.findViewById(ViewIds.okButton).isEnabled());
    type(login, ViewIds.pinText, "1234");
    click(login, ViewIds.okButton);
    // Without a key, login leads to profile creation.
    assertEquals(CreateProfileActivity.class, AppDriver.follow(login).getClass());

    MmsApp.getInstance().getCertificateResolver().resolveCertificate("CN=Ann", Collections.emptyList(), context);
    // An expiry time is stored so that the start does not stop at the expiry screen, which
    // StartTest shows is asked for when a key exists but no time is set.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("SentSecureMessageExpireTimePreference", ExpireTime.OneHour.name()).commit();
    login = AppDriver.launch(LoginActivity.class, null);
    type(login, ViewIds.pinText, "1234");
    click(login, ViewIds.okButton);
    assertEquals(ConversationListActivity.class, AppDriver.follow(login).getClass());
  }

  @Test
  public void changePinRefusesAWrongOldPinAndDifferentPinsAndChangesMatchingOnes() {
    KeyStoreManager.setAlias("1111"); // the PIN that the user logged in with
    Activity change = AppDriver.launch(ChangePinActivity.class, null);
    type(change, ViewIds.pinOld, "9999");
    type(change, ViewIds.pinNew, "2222");
    type(change, ViewIds.pinConfirm, "2222");
    // A wrong old PIN is refused, and the stored PIN is unchanged.
    assertEquals(change.getString(StringIds.incorrectPasswordMessage), click(change, ViewIds.buttonOk));
    assertEquals("1111", KeyStoreManager.getAlias());

    type(change, ViewIds.pinOld, "1111");
    type(change, ViewIds.pinNew, "2222");
    type(change, ViewIds.pinConfirm, "3333");
    assertEquals(change.getString(StringIds.pinsDoNotMatch), click(change, ViewIds.buttonOk));
    // When the new PINs differ, the new PIN field is cleared.
    assertEquals("", ((EditText) change.findViewById(ViewIds.pinNew)).getText().toString());

    type(change, ViewIds.pinOld, "1111");
    type(change, ViewIds.pinNew, "2222");
    type(change, ViewIds.pinConfirm, "2222");
    assertEquals(change.getString(StringIds.pinChangedMessage), click(change, ViewIds.buttonOk));
    // A matching pair with the right old PIN replaces the stored PIN.
    assertEquals("2222", KeyStoreManager.getAlias());
    // Dismissing the success alert closes the screen.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppDriver.idle();
    assertTrue(change.isFinishing());
  }
}
