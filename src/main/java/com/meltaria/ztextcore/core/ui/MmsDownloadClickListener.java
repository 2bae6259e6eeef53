/*
 * Click handler that starts an MMS download for a conversation item by hiding the download button,
 * showing a downloading label and asking SendReceiveService to fetch the message.
 */
package com.meltaria.ztextcore.core.ui;

import android.content.Intent;
import android.view.View;

import com.ts.message.AttachmentItem;
import com.ts.service.SendReceiveService;

final class MmsDownloadClickListener implements View.OnClickListener {

    final ConversationItem item;

    MmsDownloadClickListener(final ConversationItem item) {
        this.item = item;
    }

    @Override
    public final void onClick(final View v) {

        // The cast assumes the record is an AttachmentItem, and its data bytes are decoded with
        // the platform default charset.
        AttachmentItem mmsItem = (AttachmentItem) this.item.messageRecord;
        String content_location = new String(mmsItem.getData());

        // The button is hidden before the service starts, so a second tap on the same row can't
        // queue another download.
        this.item.mmsDownloadButton.setVisibility(View.GONE);
        this.item.mmsDownloadingLabel.setVisibility(View.VISIBLE);

        Intent intent = new Intent(this.item.context, SendReceiveService.class);
        // The service reads these four extras under the DOWNLOAD_MMS_ACTION action.
        intent.putExtra ("content_location", content_location);
        intent.putExtra ("message_id", mmsItem.getMessageId ());
        intent.putExtra ("transaction_id", mmsItem.getTransactionId ());
        intent.putExtra ("thread_id", mmsItem.getThreadId ());
        intent.setAction ("com.ts.service.SendReceiveService.DOWNLOAD_MMS_ACTION");
        this.item.context.startService (intent);
    }

}
