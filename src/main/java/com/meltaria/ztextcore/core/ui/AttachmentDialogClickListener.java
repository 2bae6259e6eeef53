/*
 * Dialog click handler that uses the tapped position to look up an attachment in the activity's
 * attachment adapter and passes that attachment to the activity's addAttachment.
 */
package com.meltaria.ztextcore.core.ui;

import android.content.DialogInterface;

final class AttachmentDialogClickListener implements DialogInterface.OnClickListener {

    final ConversationActivity activity;

    AttachmentDialogClickListener(final ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {

        this.activity.addAttachment(this.activity.attachmentAdapter.getAttachment(which));
    }

}
