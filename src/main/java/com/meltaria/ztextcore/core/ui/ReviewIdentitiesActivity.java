package com.meltaria.ztextcore.core.ui;

import android.os.Bundle;

/**
 * Hosts the review of the saved identity keys.
 */
public class ReviewIdentitiesActivity extends PassphraseRequiredSherlockFragmentActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(android.R.id.content, new ReviewIdentitiesFragment()).commit();
    }
  }
}
