/*
 * Adapter for the attach-button dialog, listing labels alongside the content types they pick.
 */
package com.meltaria.ztextcore.core.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.meltaria.ztextcore.core.StringIds;

/**
 * The kinds of attachment that the attach button offers: their labels, and the content type each
 * picks.
 */
final class AttachmentAdapter extends ArrayAdapter<String> {
  private static final String[] TYPES = {"image/*"};

  AttachmentAdapter(Context context) {
    super(context, android.R.layout.select_dialog_item, new String[] {context.getString(StringIds.attachImageLabel)});
  }

  /** The content type that the kind at this position picks. */
  String getAttachment(int position) {
    return TYPES[position];
  }
}
