package com.meltaria.ztextcore.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import com.ts.crypto.MasterSecret;
import com.ts.service.ApplicationMigrationService;

/**
 * Sends the user on from the start to the splash, which picks the first screen.
 * Until they are imported or skipped, the device's SMS are offered for import first.
 */
public class RoutingActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = new Intent(this, SplashActivity.class);
    if (!PreferenceManager.getDefaultSharedPreferences(this)
        .getBoolean(ApplicationMigrationService.PREF_IMPORTED, false)) {
      Cursor sms = getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[] {"_id"},
          null, null, null);
      if (sms != null) {
        if (sms.getCount() > 0) {
          intent.setClass(this, DatabaseMigrationActivity.class);
        }
        sms.close();
      }
    }
    intent.putExtra("master_secret", (MasterSecret) getIntent().getParcelableExtra("master_secret"));
    startActivity(intent);
    finish();
  }
}
