package com.meltaria.ztextcore.core.ui;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens that need the session's master secret; they close once it is cleared.
 */
public class PassphraseRequiredSherlockFragmentActivity extends FragmentActivity {

  public void onMasterSecretCleared() {
    finish();
  }
}
