/*
 * Holds a message item with a byte size, an auto-download flag and a retry count. Unlike the row
 * classes, it has no sender, thread id or summary.
 */
package com.ts.message;

import android.content.Context;

import com.ts.recipients.Recipients;

/**
 * A message item with a size, an auto-download flag and a retry count.
 */
public final class DownloadItem extends MessageItem {
  private final long sizeBytes;
  private final boolean autoDownload;
  private final int retryCount;

  public DownloadItem(Context context, SendStatus status,
      Recipients recipients, long timestamp, long sizeBytes,
      boolean autoDownload, long dateSent, long messageId, int retryCount) {
    // The timestamp is passed as both the timestamp and the expiry time, so getExpiresAt returns
    // the same value as getTimestamp.
    super(context, status, recipients, timestamp, timestamp, dateSent,
        messageId);
    this.sizeBytes = sizeBytes;
    this.autoDownload = autoDownload;
    this.retryCount = retryCount;
  }

  public long getSizeBytes() {
    return sizeBytes;
  }

  public boolean isAutoDownload() {
    return autoDownload;
  }

  public int getRetryCount() {
    return retryCount;
  }
}
