/*
 * Adds a sender, a thread id and a raw row type to the shared item state. It supplies the summary
 * and state tests that list rows use, most of them looked up in MessageFlags by message id.
 * Subclasses override these where their kind of message differs, and use formatText to style their
 * fixed status strings.
 */
package com.ts.message;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.ts.data.MessageFlags;
import com.ts.recipients.Recipient;
import com.ts.recipients.Recipients;

/**
 * Base class for message items that have a sender and a summary.
 */
public abstract class MessageRow extends MessageItem {
  private final Recipient sender;
  private final long threadId;
  /**
   * The row type is set by the subclass; only the value 3 has an effect, in isFailed.
   */
  private final int type;

  public MessageRow(Context context, long threadId, SendStatus status,
      Recipients recipients, Recipient sender, long timestamp,
      long expiresAt, long dateSent, int type, long messageId) {
    super(context, status, recipients, timestamp, expiresAt, dateSent,
        messageId);
    this.threadId = threadId;
    this.sender = sender;
    this.type = type;
  }

  protected final SpannableString formatText(String text) {
    SpannableString summary = new SpannableString(text);
    // Both spans cover the whole text and are exclusive at both ends, so text later inserted at
    // either edge stays unstyled.
    summary.setSpan(new ForegroundColorSpan(
        context.getResources().getColor(android.R.color.darker_gray)), 0,
        text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    summary.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0,
        text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return summary;
  }

  public abstract boolean isMms();

  public SpannableString getSummary() {
    // Returns plain text with no spans; SendStatus turns a null text into an empty string.
    return new SpannableString(getStatus().getText());
  }

  public boolean isFailed() {
    // Either a failure flag or row type 3 marks the row failed; SmsItem maps send-failed types to
    // 3.
    return MessageFlags.isFailed(messageId)
        || (type == 3);
  }

  public boolean isRead() {
    return MessageFlags.isRead(messageId);
  }

  public boolean isDelivered() {
    return MessageFlags.isDelivered(messageId);
  }

  public boolean isNotified() {
    return MessageFlags.isNotified(messageId);
  }

  public final long getThreadId() {
    return threadId;
  }

  public final boolean isProtected() {
    return MessageFlags.isProtected(messageId);
  }

  public final boolean isPrivate() {
    return MessageFlags.isPrivate(messageId);
  }

  public final Recipient getSender() {
    return sender;
  }

  public long getMessageId() {
    return messageId;
  }
}
