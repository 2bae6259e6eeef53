/*
 * Unit tests for MmsApp's static helpers: email checking, phone formatting and normalizing, and
 * reading the secure-message expiry setting from the default shared preferences. Robolectric gives
 * each test the application context with fresh preferences.
 */
package com.meltaria.ztextcore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MmsAppTest {

  @Test
  public void isValidEmailAcceptsOneAtAndADotInsideTheDomain() {
    assertTrue(MmsApp.isValidEmail("ann.lee@mail.example.com"));
  }

  @Test
  public void isValidEmailRejectsMalformedAddresses() {
    // Each bad address is passed as the assertion message, so a failure names the one that was
    // accepted.
    for (String email : new String[] {
        "ann.example.com", // no @
        "ann@lee@example.com", // two @
        "@example.com", // nothing before @
        "ann.lee@example", // no dot after @
        "ann@.com", // dot right after @
        "ann@example.com." // dot at end
    }) {
      assertFalse(email, MmsApp.isValidEmail(email));
    }
  }

  @Test
  public void formatPhoneNumberDashesTenDigitsOnly() {
    // Only exactly ten digits get dashes, split 3-3-4; eleven or seven digits come back unchanged.
    assertEquals("555-123-4567", MmsApp.formatPhoneNumber("5551234567"));
    assertEquals("15551234567", MmsApp.formatPhoneNumber("15551234567"));
    assertEquals("5551234", MmsApp.formatPhoneNumber("5551234"));
  }

  @Test
  public void normalizePhoneNumberKeepsTheLastTenDigits() {
    // Non-digits are dropped and the last ten digits kept: "+1 (555) 123-4567" has eleven digits,
    // so the leading 1 goes; shorter numbers stay whole and null becomes empty.
    assertEquals("5551234567", MmsApp.normalizePhoneNumber("+1 (555) 123-4567"));
    assertEquals("5551234", MmsApp.normalizePhoneNumber("555-1234"));
    assertEquals("", MmsApp.normalizePhoneNumber(null));
  }

  @Test
  public void getExpireTimeMapsStoredNames() {
    Context context = RuntimeEnvironment.getApplication();
    // The stored value is the constant's name, so each round trip checks the name-to-constant
    // mapping.
    for (ExpireTime time : new ExpireTime[] {ExpireTime.FiveMinutes, ExpireTime.OneHour,
        ExpireTime.OneDay, ExpireTime.OneWeek, ExpireTime.None}) {
      store(context, time.name());
      assertEquals(time, MmsApp.getExpireTime(context));
    }
  }

  @Test
  public void getExpireTimeIsNotSetWhenMissingOrUnknown() {
    Context context = RuntimeEnvironment.getApplication();
    // Both with nothing stored and with a name that matches no constant, the result is NotSet, not
    // an exception.
    assertEquals(ExpireTime.NotSet, MmsApp.getExpireTime(context));
    store(context, "Forever");
    assertEquals(ExpireTime.NotSet, MmsApp.getExpireTime(context));
  }

  private static void store(Context context, String value) {
    // commit() writes synchronously, so getExpireTime sees the new value on the next line.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("SentSecureMessageExpireTimePreference", value).commit();
  }
}
