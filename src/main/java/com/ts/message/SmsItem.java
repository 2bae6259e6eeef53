/*
 * Represents a non-MMS row. It maps the raw message type into MessageRow's row type and trims an
 * address suffix from the summary of read messages.
 */
package com.ts.message;

import android.content.Context;
import android.text.SpannableString;

import com.ts.text.AddressUtils;
import com.ts.recipients.Recipient;
import com.ts.recipients.Recipients;
import com.ts.service.SendReceiveService;

/**
 * A non-MMS message row.
 */
public final class SmsItem extends MessageRow {
  /**
   * The first matching branch wins. -1 gives 0; a type at or above TYPE_SEND_FAILED gives 3, which
   * isFailed treats as failed; a type at or above TYPE_SENT gives 2; anything else gives 1.
   */
  public SmsItem(Context context, long threadId, SendStatus status,
      Recipients recipients, Recipient sender, long timestamp,
      long expiresAt, long messageId, long dateSent, int type) {
    // map the raw type value to 0..3
    super(context, threadId, status, recipients, sender, timestamp,
        expiresAt, dateSent, (type == -1) ? 0
            : (type >= SendReceiveService.TYPE_SEND_FAILED) ? 3
                : (type >= SendReceiveService.TYPE_SENT) ? 2
                    : 1, messageId);
  }

  @Override
  public boolean isMms() {
    return false;
  }

  @Override
  public SpannableString getSummary() {
    // Unread messages, and status text without the suffix, keep the default summary from
    // MessageRow.
    if (this.isRead() && AddressUtils.hasAddressSuffix(getStatus().getText())) {
      String statusText = getStatus().getText();
      if (AddressUtils.hasAddressSuffix(statusText)) {
        // drop the 13-character suffix
        statusText = statusText.substring(0,
            statusText.length() - 13);
      }
      return new SpannableString(statusText);
    }
    return super.getSummary();
  }

  @Override
  public long getMessageId() {
	  return this.messageId;
  }
}
