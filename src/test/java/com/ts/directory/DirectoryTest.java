/*
 * Tests the directory cache, a process-wide Bloom-filter look-up of phone numbers, and the record
 * that describes its filter file. Before each test, the cache singleton is cleared by reflection
 * and the country preference is set to US. With that preference, a number typed without a country
 * code is found under its +1 form. filterFile writes filters whose bits follow the cache's
 * hashing, so a number added there is found and other numbers are expected to miss.
 */
package com.ts.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
  /**
   * Passed both to filterFile and to update, so the writer and the cache set and test the same
   * bits.
   */
  private static final int hashCount = 3;
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void freshCache() throws Exception {
    // The cache is a process-wide singleton holding the first caller's context.
    Field instance = DirectoryCache.class.getDeclaredField("instance");
    // setAccessible lets the test clear the field whatever its declared access.
    instance.setAccessible(true);
    // A null target fits a static field. The next getInstance therefore builds a new cache, which
    // must then load its state from storage.
    instance.set(null, null);
    // commit writes synchronously, so the cache sees the country before the test body runs.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("pref_country_code", "US").commit();
  }

  /** Writes a filter of the given size with the bits of each value set, hashed as BloomFilter. */
  private File filterFile(String name, int sizeBytes, String... values) throws Exception {
    byte[] bits = new byte[sizeBytes];
    for (String value : values) {
      for (int i = 0; i < hashCount; i++) {
        // Each hash index uses its own HMAC key, the decimal string of the index, so a new Mac is
        // initialised for each round.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(String.valueOf(i).getBytes(), "HmacSHA1"));
        byte[] hash = mac.doFinal(value.getBytes());
        long word = 0;
        for (int b = 0; b < 8; b++) {
          // The first eight bytes of the HMAC form a big-endian signed long.
          word = word << 8 | (hash[b] & 0xffL);
        }
        long bit = Math.abs(word) % (sizeBytes * 8L);
        // For example, with 64 bytes there are 512 bits; bit 77 sets byte 9 (77 / 8) with mask 1
        // << 5, which is 0x20.
        bits[(int) (bit / 8)] |= (byte) (1 << (int) (bit % 8));
      }
    }
    File file = new File(context.getFilesDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bits);
    }
    return file;
  }

  @Test
  public void containsNumberFindsTheNormalizedNumberInTheFilter() throws Exception {
    DirectoryCache cache = DirectoryCache.getInstance(context);
    cache.update(filterFile("directory.data", 64, "+15551234567"), 10, hashCount, "1");

    assertTrue(cache.containsNumber("(555) 123-4567"));
    // At most three of 512 bits are set, so this other number is expected to hit at least one
    // clear bit.
    assertFalse(cache.containsNumber("(555) 765-4321"));
  }

  @Test
  public void containsNumberIsFalseWithoutAFilterOrANumber() throws Exception {
    DirectoryCache cache = DirectoryCache.getInstance(context);
    // Before any update there is no filter, so even a well-formed number gives false.
    assertFalse(cache.containsNumber("(555) 123-4567"));

    byte[] allSet = new byte[64];
    // With every bit set, any hashed number matches, so the null and empty cases below fail for
    // their own reason and not because of the filter's contents.
    Arrays.fill(allSet, (byte) 0xff);
    File matchesAll = new File(context.getFilesDir(), "all.data");
    Files.write(matchesAll.toPath(), allSet);
    cache.update(matchesAll, 10, hashCount, "1");
    assertTrue(cache.containsNumber("(555) 123-4567"));
    assertFalse(cache.containsNumber(""));
    assertFalse(cache.containsNumber(null));
  }

  @Test
  public void containsNumberLeavesNoFileOpen() throws Exception {
    DirectoryCache cache = DirectoryCache.getInstance(context);
    cache.update(filterFile("directory.data", 64, "+15551234567"), 10, hashCount, "1");
    cache.containsNumber("(555) 123-4567");
    // /proc/self/fd lists this process's open descriptors on Linux. The count is taken after one
    // warm-up call, so a file opened once and then kept is already included.
    int before = new File("/proc/self/fd").list().length;
    for (int i = 0; i < 200; i++) {
      cache.containsNumber("(555) 123-4567");
    }
    // A descriptor leaked on every call would add about 200; the margin of 20 allows for unrelated
    // descriptors.
    assertTrue(new File("/proc/self/fd").list().length - before < 20);
  }

  @Test
  public void updateDeletesTheOldFileAndIsKeptForTheNextLoad() throws Exception {
    File old = filterFile("old.data", 64, "+15551234567");
    DirectoryCache.getInstance(context).update(old, 10, hashCount, "1");

    DirectoryCache.getInstance(context)
        .update(filterFile("new.data", 64, "+15557654321"), 10, hashCount, "2");
    // The reset forces the next getInstance to load the last stored record instead of reusing the
    // live object.
    freshCache();

    assertFalse(old.exists());
    DirectoryCache loaded = DirectoryCache.getInstance(context);
    assertTrue(loaded.containsNumber("(555) 765-4321"));
    assertFalse(loaded.containsNumber("(555) 123-4567"));
  }

  @Test
  public void updateToANewFileAtTheSamePathKeepsIt() throws Exception {
    DirectoryCache cache = DirectoryCache.getInstance(context);
    cache.update(filterFile("directory.data", 64, "+15551234567"), 10, hashCount, "1");
    // Both files share one path, so replacing the record that named the path must not delete the
    // new file written there.
    cache.update(filterFile("directory.data", 64, "+15557654321"), 10, hashCount, "2");

    assertTrue(cache.containsNumber("(555) 765-4321"));
  }

  @Test
  public void directoryRecordReadsBackWhatItWrites() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new DirectoryRecord("/data/directory.data", 1000, 5, "v7").write(out);

    DirectoryRecord record = DirectoryRecord.read(new ByteArrayInputStream(out.toByteArray()));

    assertEquals("/data/directory.data", record.getDataPath());
    assertEquals(1000, record.getCapacity());
    assertEquals(5, record.getHashCount());
    assertEquals("v7", record.getVersion());
  }

  @Test
  public void directoryRecordReadOfMalformedJsonThrowsIOException() {
    // A truncated object whose capacity is a string must surface as an IOException.
    assertThrows(java.io.IOException.class, () -> DirectoryRecord.read(
        new ByteArrayInputStream("{\"capacity\": \"lots\"".getBytes())));
  }
}
