/*
 * Text watcher that holds a reference to the conversation activity, but all three of its callbacks
 * are empty, so registering it has no effect on edits to the watched text.
 */
package com.meltaria.ztextcore.core.ui;

import android.text.Editable;
import android.text.TextWatcher;

final class ComposeTextWatcher implements TextWatcher {

    final ConversationActivity activity;

    ComposeTextWatcher(final ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(final Editable s) {
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start,
            final int count, final int after) {
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start,
            final int before, final int count) {
    }
}
