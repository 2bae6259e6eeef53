/*
 * Holds the state common to every message item: the status, the recipients, three times, and the
 * message id that the flag lookups key on. Every field is set once in the constructor.
 */
package com.ts.message;

import android.content.Context;

import com.ts.data.MessageFlags;
import com.ts.recipients.Recipients;

/**
 * Common state shared by all message item types.
 */
public abstract class MessageItem {
  protected final Context context;
  private final Recipients recipients;
  private final long timestamp;
  private final long expiresAt;
  private final long dateSent;
  private final SendStatus status;
  protected final long messageId;

  public MessageItem(Context context, SendStatus status,
      Recipients recipients, long timestamp, long expiresAt,
      long dateSent, long messageId) {
    // Stores the application context rather than the context passed in, so an item does not hold
    // on to a shorter-lived context.
    this.context = context.getApplicationContext();
    this.dateSent = dateSent;
    this.recipients = recipients;
    this.timestamp = timestamp;
    this.expiresAt = expiresAt;
    this.messageId = messageId;
    this.status = status;
  }

  public final SendStatus getStatus() {
    return status;
  }

  public final Recipients getRecipients() {
    return recipients;
  }

  public final long getTimestamp() {
    return timestamp;
  }

  public final long getExpiresAt() {
    return expiresAt;
  }

  public final long getDateSent() {
    return dateSent;
  }

  public final boolean isLocked() {
    // Lock state is not stored on the item; it is looked up in MessageFlags by message id on each
    // call.
    return MessageFlags.isLocked(messageId);
  }
}
