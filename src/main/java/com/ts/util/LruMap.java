/*
 * A size-bounded map built on LinkedHashMap's access order and its eviction hook.
 */
package com.ts.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map in access order that drops its least recently used entry once it holds more than
 * maxSize entries.
 */
public class LruMap extends LinkedHashMap {
  private final int maxSize;

  public LruMap(int maxSize) {
    // The true flag selects access order, so a get moves an entry to the newest end and the eldest
    // becomes the least recently used.
    super(maxSize + 1, 0.75f, true);
    this.maxSize = maxSize;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry eldest) {
    // Checked after each put: with maxSize 2, a third put makes size 3 and the eldest entry is
    // removed.
    return size() > maxSize;
  }
}
