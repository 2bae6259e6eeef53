package com.meltaria.ztextcore.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.ts.crypto.MasterSecret;
import com.ts.service.ApplicationMigrationService;

/**
 * Asked at the first start when the device's SMS store holds messages: imports them through
 * ApplicationMigrationService, showing its progress, or skips. Either way the start goes on to
 * the splash, and the question isn't asked again.
 */
public class DatabaseMigrationActivity extends Activity {

  ApplicationMigrationService importService;

  private final ImportServiceConnection serviceConnection = new ImportServiceConnection(this, (byte) 0);

  final Handler importStateHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message message) {
      if (message.what == ApplicationMigrationService.STATE_IMPORTING) {
        findViewById(ViewIds.importButton).setVisibility(View.GONE);
        findViewById(ViewIds.skipButton).setVisibility(View.GONE);
        ProgressBar progress = (ProgressBar) findViewById(ViewIds.importProgress);
        progress.setVisibility(View.VISIBLE);
        progress.setProgress((Integer) message.obj);
      } else if (message.what == ApplicationMigrationService.STATE_COMPLETE) {
        goOn();
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.databaseMigration);
    bindService(new Intent(this, ApplicationMigrationService.class), serviceConnection, BIND_AUTO_CREATE);

    findViewById(ViewIds.importButton).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        startService(new Intent(DatabaseMigrationActivity.this, ApplicationMigrationService.class));
      }
    });
    findViewById(ViewIds.skipButton).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        PreferenceManager.getDefaultSharedPreferences(DatabaseMigrationActivity.this).edit()
            .putBoolean(ApplicationMigrationService.PREF_IMPORTED, true).commit();
        goOn();
      }
    });
  }

  @Override
  protected void onDestroy() {
    if (importService != null) {
      importService.setImportStateHandler(null);
    }
    unbindService(serviceConnection);
    super.onDestroy();
  }

  private void goOn() {
    Intent intent = new Intent(this, SplashActivity.class);
    intent.putExtra("master_secret", (MasterSecret) getIntent().getParcelableExtra("master_secret"));
    startActivity(intent);
    finish();
  }
}
