/*
 * Handler that casts each message's obj to a String and passes it to the fragment's listener as
 * compose text; while the listener is null, the message is dropped.
 */
package com.meltaria.ztextcore.core.ui;

import android.os.Handler;
import android.os.Message;

final class ConversationFragmentHandler extends Handler {

    final ConversationFragment fragment;

    ConversationFragmentHandler(final ConversationFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void handleMessage(final Message msg) {
        if (this.fragment.listener != null) {
            this.fragment.listener.setComposeText((String) msg.obj);
        }
    }
}
