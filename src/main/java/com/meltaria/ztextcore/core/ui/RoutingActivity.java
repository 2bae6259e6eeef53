package com.meltaria.ztextcore.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ts.crypto.MasterSecret;

/**
 * Sends the user on from the start to the splash, which picks the first screen.
 */
public class RoutingActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = new Intent(this, SplashActivity.class);
    intent.putExtra("master_secret", (MasterSecret) getIntent().getParcelableExtra("master_secret"));
    startActivity(intent);
    finish();
  }
}
