/*
 * Checks whether a text ends with a space and a ten-digit number in parentheses.
 */
package com.ts.text;

import java.util.regex.Pattern;

/**
 * Helpers for texts that carry an address.
 */
public final class AddressUtils {
  /**
   * DOTALL lets the leading .* span line breaks, so a multi-line text still matches; matches()
   * needs the suffix to close the whole text.
   */
  private static final Pattern ADDRESS_SUFFIX = Pattern.compile(".* \\(\\d{10}\\)$", Pattern.DOTALL);

  private AddressUtils() {
  }

  /**
   * True when the text ends in the 13-character address suffix: a space and a ten-digit number in
   * parentheses, as in "Ann Lee (5551234567)".
   */
  public static boolean hasAddressSuffix(String text) {
    return ADDRESS_SUFFIX.matcher(text).matches();
  }
}
