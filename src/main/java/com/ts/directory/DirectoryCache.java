package com.ts.directory;

import android.content.Context;

import com.ts.util.PhoneNumbers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A cache of metadata relating to Directory data files.
 *
 * This cache enables (de)serializing and accessing of Directory file data.
 */
public final class DirectoryCache {
  /**
   * A single instance per process, built from the first caller's context and shared afterwards.
   */
  private static DirectoryCache instance;

  private Context context;
  private File file;
  private int hashCount;
  private long capacity;
  private String version;

  /**
   * Create a DirectoryCache with the current file, capacity, hash count, and
   * directory version.
   *
   * @param file The directory data file.
   * @param capacity The capacity of the BloomFilter formed from the file.
   * @param hashCount The hash count for the BloomFilter formed from the file.
   * @param version The directory version.
   */
  private DirectoryCache(Context context, File file, long capacity, int hashCount,
      String version) {
    // The application context is kept because the singleton outlives any single screen.
    this.context = context.getApplicationContext();
    this.file = file;
    this.capacity = capacity;
    this.hashCount = hashCount;
    this.version = version;
  }

  /**
   * Get an instance of the DirectoryCache, loading in the previous state if needed.
   *
   * @return An instance of the DirectoryCache.
   */
  public static synchronized DirectoryCache getInstance(Context context) {
    if (instance == null) {
      instance = load(context);
    }
    return instance;
  }

  /**
   * Load in a DirectoryCache from the serialized file.
   *
   * @return An instance of the DirectoryCache.
   */
  private static DirectoryCache load(Context context) {
    try {
      // A missing directory.stat makes openFileInput throw an IOException, which falls through to
      // the empty state below.
      FileInputStream inputStream = context.openFileInput("directory.stat");
      DirectoryRecord record;
      try {
        record = DirectoryRecord.read(inputStream);
      } finally {
        inputStream.close();
      }
      if (record == null) {
        // The empty state has no file and version "0", so containsNumber returns false for every
        // number.
        return new DirectoryCache(context, null, 0, 0, "0");
      }
      return new DirectoryCache(context, new File(record.getDataPath()),
          record.getCapacity(), record.getHashCount(), record.getVersion());
    } catch (IOException e) {
      // Read or parse failures give the same empty state as a missing file.
      return new DirectoryCache(context, null, 0, 0, "0");
    }
  }

  /**
   * Update the cache with a new version, deleting the previous data file unless the new one has
   * the same path.
   *
   * @param file The updated Directory data file.
   * @param capacity The capacity of the Directory data's BloomFilter.
   * @param hashCount The hash count for the filter.
   * @param version The Directory data version.
   */
  public synchronized void update(File file, long capacity, int hashCount,
      String version) {
    // The old data file is deleted before the fields switch, even if the new state is never saved;
    // a new file at the same path is kept.
    if (this.file != null && !this.file.equals(file)) {
      this.file.delete();
    }
    this.file = file;
    this.capacity = capacity;
    this.hashCount = hashCount;
    this.version = version;

    // Only a non-null file is persisted, so after a null update directory.stat keeps its previous
    // contents.
    if (this.file != null) {
      try {
        // Mode 0 is MODE_PRIVATE, which overwrites the file on each update.
        FileOutputStream outputStream = context.openFileOutput("directory.stat", Context.MODE_PRIVATE);
        try {
          new DirectoryRecord(this.file.getAbsolutePath(), this.capacity,
              this.hashCount, this.version).write(outputStream);
        } finally {
          // After a write error the new state is in memory, but directory.stat may hold old or
          // partial data.
          outputStream.close();
        }
      } catch (IOException e) {
      }
    }
  }

  /**
   * Determine if a phone number might be in the [most current] Directory.
   *
   * @param number The phone number.
   *
   * @return True if the number might be in the Directory. False otherwise.
   */
  public synchronized boolean containsNumber(String number) {
    try {
      // A missing file or an empty or null number returns false without touching disk.
      if ((file == null) || (number == null) || (number.length() == 0)) {
        return false;
      }
      // The filter is mapped again on each call, so it always reads the file set by the latest
      // update; capacity is not used.
      BloomFilter bloomFilter = new BloomFilter(file, hashCount);
      // The number is normalized before hashing; a filter only matches values hashed in that same
      // form.
      return bloomFilter.mightContain(PhoneNumbers.normalizeNumber(context, number));
    } catch (IOException e) {
      return false;
    }
  }
}
