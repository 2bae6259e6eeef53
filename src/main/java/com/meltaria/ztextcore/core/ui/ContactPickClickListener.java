/*
 * Click handler that starts ContactSelectionActivity from the conversation activity for a result.
 */
package com.meltaria.ztextcore.core.ui;

import android.content.Intent;
import android.view.View;

final class ContactPickClickListener implements View.OnClickListener {
    final ConversationActivity activity;

    ContactPickClickListener(final ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        Intent intent =
                new Intent(this.activity, ContactSelectionActivity.class);
        // The picked contact comes back to the activity's result callback under request code 1.
        this.activity.startActivityForResult(intent, 1);
    }
}
