/*
 * Formats and names phone numbers with libphonenumber, reading the default region from shared
 * preferences.
 */
package com.ts.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Phone number helpers over libphonenumber. Numbers without a country code are read in the
 * country stored under "pref_country_code" (a region such as "US"), else the device's locale.
 */
public final class PhoneNumbers {
  private PhoneNumbers() {
  }

  public static String getCountryName(String region) {
    // An empty language leaves only the region, so "US" gives that country's name in the device's
    // display language.
    return new Locale("", region).getDisplayCountry();
  }

  /**
   * Gives the number in E.164 form, e.g. "(555) 123-4567" in region US gives "+15551234567". A
   * number that can't be parsed comes back as it was.
   */
  public static String normalizeNumber(Context context, String number) {
    // The preference is read on every call, so a change to the stored country applies to the next
    // number.
    String region = PreferenceManager.getDefaultSharedPreferences(context)
        .getString("pref_country_code", Locale.getDefault().getCountry());
    PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    try {
      return util.format(util.parse(number, region), PhoneNumberUtil.PhoneNumberFormat.E164);
    } catch (NumberParseException e) {
      // Input that can't be parsed, such as letters only, is handed back unchanged instead of
      // failing the caller.
      return number;
    }
  }
}
