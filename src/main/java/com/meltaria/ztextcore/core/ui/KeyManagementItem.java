package com.meltaria.ztextcore.core.ui;

import com.meltaria.ztextcore.core.StringIds;

/**
 * The rows of the key management list, each with its title string.
 */
enum KeyManagementItem {

  VIEW_MY_KEY(StringIds.viewMyKeyTitle),

  WHO_HAS_MY_KEY(StringIds.sharedMyKeyTitle),

  WHOS_KEYS_DO_I_HAVE(StringIds.keysIHaveTitle),

  CREATE_MY_KEY(StringIds.createMyKeyTitle);

  private final int titleRes;

  private KeyManagementItem(final int title) {
    this.titleRes = title;
  }

  public final int getTitleRes() {
    return titleRes;
  }
}
