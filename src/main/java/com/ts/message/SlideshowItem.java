/*
 * Represents an MMS row that holds a slideshow and an error code. It picks its summary from the
 * download flags and the send status.
 */
package com.ts.message;

import android.content.Context;
import android.text.SpannableString;

import com.meltaria.ztextcore.core.StringIds;
import com.ts.data.MessageFlags;
import com.ts.util.Slideshow;
import com.ts.recipients.Recipient;
import com.ts.recipients.Recipients;

/**
 * An MMS message row holding a slideshow.
 */
public final class SlideshowItem extends MessageRow {
  private final Slideshow slideshow;
  private final int errorCode;

  public SlideshowItem(Context context, long threadId,
      Recipients recipients, Recipient sender, long timestamp,
      long expiresAt, long dateSent, SendStatus status,
      Slideshow slideshow, int errorCode, long messageId) {
    // Passes row type 0, so isFailed depends only on the message flags.
    super(context, threadId, status, recipients, sender, timestamp,
        expiresAt, dateSent, 0, messageId);
    this.errorCode = errorCode;
    this.slideshow = slideshow;
  }

  public Slideshow getSlideshow() {
    return slideshow;
  }

  public int getErrorCode() {
    return errorCode;
  }

  @Override
  public boolean isMms() {
    return true;
  }

  @Override
  public SpannableString getSummary() {
    // The checks run in order and the first match wins: pending, then downloading, then download
    // failed, then an unsuccessful send. A message whose send failed while its download is still
    // pending shows the pending text.
    if (MessageFlags.isDownloadPending(messageId)) {
      return formatText(context.getString(StringIds.downloadPendingText));
    } else if (MessageFlags.isDownloading(messageId)) {
      return formatText(context.getString(StringIds.downloadingText));
    } else if (MessageFlags.isDownloadFailed(messageId)) {
      return formatText(context.getString(StringIds.downloadFailedText));
    } else if (!getStatus().isSuccess()) {
      return formatText(context.getString(StringIds.sendFailedText));
    }
    // The plain status text is used only when none of the checks above apply.
    return super.getSummary();
  }
}
