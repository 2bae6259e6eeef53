/*
 * Click handler that starts ConversationItemImageActivity for a conversation item and passes the
 * bitmap through the MmsApp singleton rather than through the intent.
 */
package com.meltaria.ztextcore.core.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.meltaria.ztextcore.core.MmsApp;

final class ImageClickListener implements View.OnClickListener {

    final ConversationItem item;
    private final Bitmap bitmap;

    public ImageClickListener(final ConversationItem item,
            final Bitmap bitmap) {
        this.item = item;
        this.bitmap = bitmap;
    }

    @Override
    public final void onClick(final View v) {

        // Holding the item's lock makes the check and the store on the shared bitmap one step;
        // while a bitmap is already stored, the click does nothing.
        synchronized (this.item.lock) {
            MmsApp app = MmsApp.getInstance();

            if (app.getMediaBitmap() == null) {
                app.setMediaBitmap(this.bitmap);
                Intent intent = new Intent(this.item.context,
                        ConversationItemImageActivity.class);
                this.item.context.startActivity(intent);
            }
        }
    }
}
