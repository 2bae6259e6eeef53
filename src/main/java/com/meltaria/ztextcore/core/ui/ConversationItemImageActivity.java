package com.meltaria.ztextcore.core.ui;

import android.app.Activity;
import android.os.Bundle;

import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.ViewIds;

/**
 * Shows the picture of a message that was tapped (MmsApp's media bitmap) full screen; a double tap
 * zooms it. Leaving clears the media bitmap, so that the next tap opens a picture again.
 */
public class ConversationItemImageActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.conversationItemImage);
    ((CustomImageView) findViewById(ViewIds.imageView)).setImageBitmap(MmsApp.getInstance().getMediaBitmap());
  }

  @Override
  protected void onDestroy() {
    // Kept when the screen is only made again, as on rotation.
    if (isFinishing()) {
      MmsApp.getInstance().setMediaBitmap(null);
    }
    super.onDestroy();
  }
}
