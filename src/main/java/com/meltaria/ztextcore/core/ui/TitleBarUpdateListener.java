/*
 * Change listener that, on each change, reloads the activity's resources and then rebuilds its
 * title bar from them, in that order.
 */
package com.meltaria.ztextcore.core.ui;

import com.ts.components.ChangeListener;

final class TitleBarUpdateListener implements ChangeListener {

    final ConversationActivity activity;

    TitleBarUpdateListener(final ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged() {
        this.activity.initializeResources();

        this.activity.initializeTitleBar();
    }
}
