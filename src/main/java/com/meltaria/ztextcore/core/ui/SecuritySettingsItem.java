/*
 * Lists the five security settings rows, and each pairs a title string resource with a row layout
 * resource. All five use securitySettingsRow. SecuritySettingsAdapter reads both values through
 * the getters and switches on the constants.
 */
package com.meltaria.ztextcore.core.ui;

import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.StringIds;

enum SecuritySettingsItem {

  LOGOUT(StringIds.logoutTitle, LayoutIds.securitySettingsRow),

  CHANGE_PIN(StringIds.changePinTitle, LayoutIds.securitySettingsRow),

  KEY_MANAGEMENT(StringIds.keyManagementTitle, LayoutIds.securitySettingsRow),

  SECURE_MESSAGE_SETTINGS(StringIds.secureMessageSettingsTitle, LayoutIds.securitySettingsRow),

  FACTORY_RESET_DATA(StringIds.factoryResetDataTitle, LayoutIds.securitySettingsRow);

  /**
   * Both ids are fixed per constant when the enum is initialised.
   */
  private final int titleRes;
  private final int layoutRes;

  private SecuritySettingsItem(final int title, final int layout) {
    this.titleRes = title;
    this.layoutRes = layout;

  }

  public final int getTitleRes() {
    return titleRes;
  }

  public final int getLayoutRes() {
    return layoutRes;
  }
}
