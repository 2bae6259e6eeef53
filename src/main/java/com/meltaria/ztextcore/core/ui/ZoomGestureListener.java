/*
 * Turns a double tap on CustomImageView into an animated zoom toggle. It writes the zoom centre,
 * target scale and ratio into the view's fields and then restarts the view's scale-update runnable
 * on its handler.
 */
package com.meltaria.ztextcore.core.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {
    final CustomImageView imageView;

    ZoomGestureListener(final CustomImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public final boolean onDown(final MotionEvent event) {
        return false;
    }

    @Override
    public final boolean onFling(final MotionEvent event1,
            final MotionEvent event2, final float velocityX,
            final float velocityY) {
        return super.onFling(event1, event2, velocityX, velocityY);
    }

    @Override
    public final boolean onDoubleTap(final MotionEvent e) {
        // Taps that arrive while an animation is running are ignored but still reported as
        // handled.
        if (!imageView.isAnimating) {
            imageView.scaleChange = 1.0f;
            imageView.isAnimating = true;
            imageView.zoomCenterX = e.getX();
            imageView.zoomCenterY = e.getY();

            // If the current scale is more than 0.1 from maxScale, zoom in to max; otherwise zoom
            // back to min. For example, max 3 and current 1 give target 3 and ratio 3.
            if (Math.abs(imageView.currentScale - imageView.maxScale) > 0.1) {
                imageView.targetScale = imageView.maxScale;
            } else {
                imageView.targetScale = imageView.minScale;
            }
            imageView.targetRatio = imageView.targetScale / imageView.currentScale;

            // Removing any pending post first keeps a single update runnable queued.
            imageView.mHandler.removeCallbacks(imageView.mUpdateImageScale);
            imageView.mHandler.post(imageView.mUpdateImageScale);
        }
        return true;
    }
}
