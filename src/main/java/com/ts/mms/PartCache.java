/*
 * Keeps one static map for the whole process, wrapped by Collections.synchronizedMap so each get,
 * put and clear is one locked call. Keys and values are untyped Objects.
 */
package com.ts.mms;

import com.ts.util.LruMap;

import java.util.Collections;
import java.util.Map;

/**
 * Process-wide cache of decoded parts by part, filled by the code that reads them.
 */
public final class PartCache {
  private static final Map cache = Collections.synchronizedMap(new LruMap(64));

  private PartCache() {
  }

  public static Object get(Object key) {
    return cache.get(key);
  }

  public static void put(Object key, Object value) {
    cache.put(key, value);
  }

  public static void clear() {
    cache.clear();
  }
}
