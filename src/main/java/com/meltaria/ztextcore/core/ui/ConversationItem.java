package com.meltaria.ztextcore.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ts.util.LruMap;

import java.util.Collections;
import java.util.Map;

/**
 * A message row of a conversation. Decrypted texts of encrypted messages are kept by message in a
 * cache that the whole process shares.
 */
public class ConversationItem extends LinearLayout {

  private static final Map decryptedMessageItemCache = Collections.synchronizedMap(new LruMap(64));

  public ConversationItem(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public static void clearDecryptedMessageItemCache() {
    decryptedMessageItemCache.clear();
  }
}
