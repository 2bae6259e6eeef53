/*
 * Holds the name, number and check box views of one RemoveKeyAdapter row. The adapter fills them
 * in and stores the holder as the row's tag.
 */
package com.meltaria.ztextcore.core.ui;

import android.widget.CheckBox;
import android.widget.TextView;

final class RemoveKeyViewHolder {
  private RemoveKeyViewHolder(final RemoveKeyAdapter adapter) {
    this.adapter = adapter;
  }

  /**
   * The byte is ignored. This only exposes the private constructor to the package.
   */
  RemoveKeyViewHolder(final RemoveKeyAdapter adapter, final byte ignored) {
    this(adapter);
  }
  
  final RemoveKeyAdapter adapter;

  TextView nameView;

  TextView detailView;

  CheckBox checkBox;
}
