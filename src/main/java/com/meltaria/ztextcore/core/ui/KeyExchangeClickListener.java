/*
 * Click handler that forwards a key exchange tap to the item only when the message record is
 * locked and unread and is neither private nor protected; any other click is ignored.
 */
package com.meltaria.ztextcore.core.ui;

import android.view.View;

final class KeyExchangeClickListener implements View.OnClickListener {
    final ConversationItem item;

    KeyExchangeClickListener(final ConversationItem item) {
        this.item = item;
    }

    @Override
    public final void onClick(final View v) {
        if (this.item.messageRecord.isLocked() &&
                !this.item.messageRecord.isRead() &&
                !this.item.messageRecord.isPrivate() &&
                !this.item.messageRecord.isProtected()) {
            this.item.handleKeyExchangeClicked();

        }
    }
}
