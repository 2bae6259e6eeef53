/*
 * Builds the shown form of a recipient from a name and a number.
 */
package com.ts.recipients;

import android.text.TextUtils;

/**
 * Formats a recipient for display and entry.
 */
public final class RecipientFormatter {
  private RecipientFormatter() {
  }

  /**
   * "Ann Lee (5551234567)", or the number alone when there is no name.
   */
  public static String formatAddress(String name, String number) {
    // TextUtils.isEmpty treats both null and "" as no name.
    return TextUtils.isEmpty(name) ? number : name + " (" + number + ")";
  }
}
