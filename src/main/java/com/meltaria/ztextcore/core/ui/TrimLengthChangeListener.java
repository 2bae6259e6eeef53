/*
 * Validates edits to pref_trim_length. The new text must parse as an int greater than zero, and
 * only then is the change accepted and shown in the summary with its unit. The constructor sets
 * the initial summary from the stored text.
 */
package com.meltaria.ztextcore.core.ui;

import android.preference.EditTextPreference;
import android.preference.Preference;

import com.meltaria.ztextcore.core.StringIds;

final class TrimLengthChangeListener implements Preference.OnPreferenceChangeListener {
  final ApplicationPreferencesActivity activity;

    public TrimLengthChangeListener(final ApplicationPreferencesActivity activity) {
      this.activity = activity;
      // The preference must exist and be an EditTextPreference, or this line throws.
      final EditTextPreference trimLengthPreference = (EditTextPreference) activity.findPreference("pref_trim_length");

      trimLengthPreference.setSummary(trimLengthPreference.getText() + " "
          +       activity.getString(StringIds.trimLengthUnit));
    }

    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
      boolean valid = false;

      // Null or blank input returns false and rejects the change. For example, "120" is accepted
      // with the summary "120" plus the unit, while "0", "-5" or "abc" are rejected and the stored
      // value stays.
      if (newValue != null && !((String) newValue).trim().equals("")) {
        try {
          Integer.parseInt((String) newValue);
        } catch (final NumberFormatException e) {
          // on malformed entries we leave our default unchanged
          return valid;
        }

        // The text is parsed again here, because the first parse only checks the format.
        if (Integer.parseInt((String) newValue) <= 0) {
          // a trim length of 0 or less is rejected
          return valid;
        }

        valid = true;
        preference.setSummary(((String) newValue) + " " + activity.getString(StringIds.trimLengthUnit));
      }
      return valid;
    }
  }
