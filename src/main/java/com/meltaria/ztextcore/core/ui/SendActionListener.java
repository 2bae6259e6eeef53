/*
 * Listener that routes both the send button and the keyboard's send action to one
 * sendMessage(false) call.
 */
package com.meltaria.ztextcore.core.ui;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class SendActionListener implements View.OnClickListener, TextView.OnEditorActionListener {

    final ConversationActivity activity;

    SendActionListener(final ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        this.activity.sendMessage(false);
    }

    @Override
    public final boolean onEditorAction(final TextView v, final int actionId,
            final KeyEvent event) {
        // The send action clicks the send button so both paths share onClick, then takes focus off
        // the compose field; returning true consumes the action, and any other action falls
        // through to default handling.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            this.activity.sendButton.performClick();
            this.activity.composeText.clearFocus();
            return true;
        }
        return false;
    }
}
