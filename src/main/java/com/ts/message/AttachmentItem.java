/*
 * Represents an MMS row for one attachment, carrying its data, size, expiry, kind and transaction
 * id on top of the shared row state. It reports itself as MMS, unread, undelivered and not
 * notified, and its summary is a fixed gray italic attachment string.
 */
package com.ts.message;

import android.content.Context;
import android.text.SpannableString;

import com.meltaria.ztextcore.core.StringIds;
import com.ts.recipients.Recipient;
import com.ts.recipients.Recipients;

/**
 * An MMS message row holding a single attachment.
 */
public final class AttachmentItem extends MessageRow {
  private final long size;
  private final byte[] data;
  private final long expirySeconds;
  private final int kind;
  private final byte[] transactionId;

  public AttachmentItem(Context context, long threadId,
      Recipients recipients, Recipient sender, long timestamp,
      long expiresAt, long dateSent, byte[] data, long size,
      long expirySeconds, int kind, byte[] transactionId, long messageId) {
    // The status is a successful one with empty text, and the row type is 0, so MessageRow's
    // type-based failure test never applies here.
    super(context, threadId, new SendStatus("", true), recipients, sender,
        timestamp, expiresAt, dateSent, 0, messageId);
    this.data = data;
    this.size = size;
    this.expirySeconds = expirySeconds;
    this.kind = kind;
    this.transactionId = transactionId;
  }

  /**
   * The notification's transaction id.
   */
  public byte[] getTransactionId() {
    return transactionId;
  }

  public int getKind() {
    return kind;
  }

  @Override
  public boolean isMms() {
    return true;
  }

  @Override
  public SpannableString getSummary() {
    return formatText(context.getString(StringIds.attachmentText));
  }

  @Override
  public boolean isFailed() {
    // Failure depends only on kind equalling 5; the message flags that MessageRow consults are not
    // used.
    return kind == 5;
  }

  @Override
  public boolean isRead() {
    return false;
  }

  @Override
  public boolean isDelivered() {
    return false;
  }

  @Override
  public boolean isNotified() {
    return false;
  }

  public byte[] getData() {
    return data;
  }

  public long getSizeKb() {
    // Rounds up to whole kilobytes: 1025 bytes gives (1025 + 1023) / 1024 = 2, and 0 bytes gives
    // 0.
    return (size + 1023) / 1024;
  }

  public long getExpiryMs() {
    return 1000 * expirySeconds;
  }
}
