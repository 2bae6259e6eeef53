/*
 * Settings screen built from the XmlIds.preferences resource. onCreate attaches handlers for
 * changing and applying the trim length, and passes the master secret on to the identity review
 * screen. onResume refreshes the country summary.
 */
package com.meltaria.ztextcore.core.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.meltaria.ztextcore.core.XmlIds;
import com.ts.crypto.MasterSecret;
import com.ts.util.PhoneNumbers;

/**
 * The app's preferences: how many messages each thread keeps and trimming all threads to that
 * now, the country of numbers without a country code, and the review of the saved identity keys.
 */
public class ApplicationPreferencesActivity extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The screen must be loaded first, because findPreference finds nothing until then.
    addPreferencesFromResource(XmlIds.preferences);
    findPreference("pref_trim_length").setOnPreferenceChangeListener(new TrimLengthChangeListener(this));
    findPreference("pref_trim_now").setOnPreferenceClickListener(new TrimLengthClickListener(this, (byte) 0));
    // The master_secret extra from this activity's intent is copied onto the intent that the
    // review preference launches.
    findPreference("pref_review_identities").getIntent()
        .putExtra("master_secret", (MasterSecret) getIntent().getParcelableExtra("master_secret"));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // This runs in onResume rather than onCreate, so the summary shows a country chosen while the
    // screen was away. With no stored code, the summary defined in XML stays.
    String region = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_country_code", null);
    if (region != null) {
      findPreference("pref_country_code").setSummary(PhoneNumbers.getCountryName(region));
    }
  }
}
