package com.ts.directory;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * A record of the DirectoryCache metadata, stored as JSON.
 */
class DirectoryRecord {
  /**
   * These keys fix the JSON names in directory.stat, so Java fields can be renamed without
   * breaking saved records.
   */
  @SerializedName("data_path")
  private String dataPath;

  @SerializedName("capacity")
  private long capacity;

  @SerializedName("hash_count")
  private int hashCount;

  @SerializedName("version")
  private String version;

  /**
   * Create a new DirectoryRecord with the given Directory Cache data.
   *
   * @param dataPath The path to the directory data.
   * @param capacity The capacity of the BloomFilter formed from the data.
   * @param hashCount The hash count for creating a BloomFilter.
   * @param version The version of the directory data.
   */
  public DirectoryRecord(String dataPath, long capacity, int hashCount, String version) {
    this.dataPath = dataPath;
    this.capacity = capacity;
    this.hashCount = hashCount;
    this.version = version;
  }

  /**
   * Attempt to read a DirectoryRecord from a serialized snapshot.
   *
   * @param inputStream The inputstream of the serialized file.
   *
   * @return A DirectoryRecord serialized from a given file.
   *
   * @throws IOException if the read fails
   */
  public static DirectoryRecord read(InputStream inputStream) throws IOException {
    try {
            // Does not close the stream. Returns null when Gson finds no JSON value, which load()
            // treats as an empty cache.
            return new Gson().fromJson(new BufferedReader(new InputStreamReader(inputStream)),
                              DirectoryRecord.class);
    } catch (JsonParseException jsonException) {
      // Parse failures surface as IOException so callers handle them like read errors.
      throw new IOException("JSON Parse Exception");
    }
  }

  /**
   * Get the data path stored in this record.
   *
   * @return The data path stored in this record.
   */
  public final String getDataPath() {
    return this.dataPath;
  }

  /**
   * Write the serialized file to the given output stream.
   *
   * @param outputStream The outputstream to write to.
   *
   * @throws IOException if the write fails
   */
  public void write(OutputStream outputStream) throws IOException {
    // Does not close the stream; DirectoryCache.update closes it after writing.
    outputStream.write(new Gson().toJson(this).getBytes());
  }

  /**
   * Get the capacity of the filter formed from data stored in this record.
   *
   * @return The filter capacity.
   */
  public long getCapacity() {
    return capacity;
  }

  /**
   * Get the hash count of data stored in this record.
   *
   * @return The hash count.
   */
  public int getHashCount() {
    return hashCount;
  }

  /**
   * Get the version of the directory data stored in this record.
   *
   * @return The directory version.
   */
  public String getVersion() {
    return version;
  }
}
