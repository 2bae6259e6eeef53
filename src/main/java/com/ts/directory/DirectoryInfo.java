package com.ts.directory;

/**
 * Directory metadata: data path, capacity, hash count and version.
 */
public class DirectoryInfo {
  /**
   * Only getters exist and nothing here assigns the fields, so they start at 0 or null.
   */
  private int hashCount;
  private long capacity;  
  private String path;
  private String version;

  public final String getVersion() {
    return version;
  }

  public final int getHashCount() {
    return hashCount;
  }

  public final long getCapacity() {
    return capacity;
  }

  public final String getPath() {
    return path;
  }
}
