package com.meltaria.ztextcore.core.ui;

import android.content.Intent;

import com.meltaria.ztextcore.core.ExpireTime;
import com.meltaria.ztextcore.core.MmsApp;
import com.ts.crypto.MasterSecret;

/**
 * The expire-time screen shown before the first conversation list: once a time is chosen,
 * leaving it goes on to the conversation list.
 */
public class SetSecureMessageSettingsActivity extends ChangeSecureMessageSettingsActivity {

  @Override
  public void finish() {
    if (MmsApp.getExpireTime(this) != ExpireTime.NotSet) {
      Intent intent = new Intent(this, ConversationListActivity.class);
      intent.putExtra("master_secret", (MasterSecret) getIntent().getParcelableExtra("master_secret"));
      startActivity(intent);
    }
    super.finish();
  }
}
