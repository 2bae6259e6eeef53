package com.meltaria.ztextcore.core.ui;

import android.os.Bundle;

/**
 * Hosts the country list of the preferences.
 */
public class CountrySelectionActivity extends PassphraseRequiredSherlockFragmentActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(android.R.id.content, new CountrySelectionFragment()).commit();
    }
  }
}
