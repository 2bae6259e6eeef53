/*
 * On click, shows a confirmation dialog whose message includes the current pref_trim_length value.
 * All threads are trimmed to that length only when the positive button is pressed, and cancel just
 * closes the dialog.
 */
package com.meltaria.ztextcore.core.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.meltaria.ztextcore.core.StringIds;
import com.ts.util.TrimLengthSetter;

final class TrimLengthClickListener implements Preference.OnPreferenceClickListener {
  final ApplicationPreferencesActivity activity;

  private TrimLengthClickListener(final ApplicationPreferencesActivity activity) {
    this.activity = activity;
  }

  TrimLengthClickListener(final ApplicationPreferencesActivity activity, final byte ignored) {
    this(activity);
  }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
      // Falls back to "500" when the preference is unset. The stored text must parse as an int, or
      // this throws NumberFormatException.
      final int trimLengthValue = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity)
          .getString("pref_trim_length", "500"));

      final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
      alert.setTitle(StringIds.trimDialogTitle);

      alert.setMessage(String.format(activity.getString(StringIds.trimDialogMessage),
          trimLengthValue));

      alert.setPositiveButton(StringIds.trimDialogConfirm, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(final DialogInterface dialog, final int whichButton) {
          // Uses the value captured when the dialog opened and does not read the preference again.
          TrimLengthSetter.trimAllThreads(activity, trimLengthValue);
        }
      });

      alert.setNegativeButton(android.R.string.cancel, null);
      alert.show();
      // Returning true marks the click as handled.
      return true;
    }
  }
