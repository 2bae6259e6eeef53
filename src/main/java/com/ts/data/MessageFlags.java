/*
 * Defines bit values for the messages.flags column, each a distinct power of two so that several
 * fit in one int. The static tests read one message's flags through IdentityKeyAccessor.getFlags
 * on every call. Nothing is cached, so two calls can disagree if the row is updated between them.
 * An unknown message reads as 0, and every test then returns false.
 */
package com.ts.data;

/**
 * The bits of a message's flags column. Each isX reads the message's flags from the store at the
 * time of the call.
 */
public final class MessageFlags {
  /** A received key not saved yet. */
  public static final int LOCKED = 1;
  public static final int READ = 2;
  public static final int DELIVERED = 4;
  public static final int NOTIFIED = 8;
  /** Sent or received encrypted. */
  public static final int PROTECTED = 16;
  /** Carries this device's own key. */
  public static final int PRIVATE = 32;
  public static final int FAILED = 64;
  public static final int DOWNLOAD_PENDING = 128;
  public static final int DOWNLOADING = 256;
  public static final int DOWNLOAD_FAILED = 512;

  private MessageFlags() {
  }

  /**
   * Runs one database query per call. getInstance must have run before, because getFlags reads
   * through the shared helper.
   */
  private static boolean isSet(long messageId, int flag) {
    return (IdentityKeyAccessor.getFlags(messageId) & flag) != 0;
  }

  public static boolean isLocked(long messageId) {
    return isSet(messageId, LOCKED);
  }

  public static boolean isRead(long messageId) {
    return isSet(messageId, READ);
  }

  public static boolean isDelivered(long messageId) {
    return isSet(messageId, DELIVERED);
  }

  public static boolean isNotified(long messageId) {
    return isSet(messageId, NOTIFIED);
  }

  public static boolean isProtected(long messageId) {
    return isSet(messageId, PROTECTED);
  }

  public static boolean isPrivate(long messageId) {
    return isSet(messageId, PRIVATE);
  }

  public static boolean isFailed(long messageId) {
    return isSet(messageId, FAILED);
  }

  public static boolean isDownloadPending(long messageId) {
    return isSet(messageId, DOWNLOAD_PENDING);
  }

  public static boolean isDownloading(long messageId) {
    return isSet(messageId, DOWNLOADING);
  }

  public static boolean isDownloadFailed(long messageId) {
    return isSet(messageId, DOWNLOAD_FAILED);
  }
}
