package com.ts.loader;

import java.util.Comparator;
import java.util.Map;

/**
 * Sort list of country code data based on country name.
 * @see CountryCodeLoader#loadInBackground()
 */
final class CountryCodeComparator implements Comparator<Object> {
  /**
   * Both arguments must be Maps with a non-null "country_name", or the casts and compareTo throw.
   */
  @SuppressWarnings("rawtypes")
  public int compare(Object map1, Object map2) {
    String name1 = (String) ((Map)map1).get("country_name");
    String name2 = (String) ((Map)map2).get("country_name");
    return name1.compareTo(name2);
  }
}
