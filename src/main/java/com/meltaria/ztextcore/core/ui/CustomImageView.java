package com.meltaria.ztextcore.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image shown to fit, which a double tap (ZoomGestureListener) zooms about the tapped point:
 * currentScale is animated to targetScale, in frames that each scale by the same ratio.
 */
public class CustomImageView extends ImageView {
  private static final int FRAMES = 10;
  private static final int FRAME_MILLIS = 16;

  final float minScale = 1.0f;
  final float maxScale = 3.0f;
  float currentScale = minScale;
  float targetScale = minScale;
  /** targetScale over the scale the animation started from. */
  float targetRatio = 1.0f;
  /** How far the animation has scaled so far, as a ratio. */
  float scaleChange = 1.0f;
  float zoomCenterX;
  float zoomCenterY;
  boolean isAnimating;
  final Handler mHandler = new Handler(Looper.getMainLooper());
  private final GestureDetector gestureDetector;

  final Runnable mUpdateImageScale = new Runnable() {
    public void run() {
      float step = (float) Math.pow(targetRatio, 1.0 / FRAMES);
      scaleChange *= step;
      currentScale *= step;
      if (Math.abs(scaleChange / targetRatio - 1) < 0.001f) {
        currentScale = targetScale;
        isAnimating = false;
      } else {
        mHandler.postDelayed(this, FRAME_MILLIS);
      }
      invalidate();
    }
  };

  public CustomImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    gestureDetector = new GestureDetector(context, new ZoomGestureListener(this));
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    gestureDetector.onTouchEvent(event);
    return true;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.save();
    canvas.scale(currentScale, currentScale, zoomCenterX, zoomCenterY);
    super.onDraw(canvas);
    canvas.restore();
  }
}
