/*
 * Caches the views of one SharedMyKeyAdapter row, including the name and number containers whose
 * visibility the adapter toggles. It is stored as the row's tag, so recycled rows skip
 * findViewById.
 */
package com.meltaria.ztextcore.core.ui;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SharedMyKeyViewHolder {
  private SharedMyKeyViewHolder(final SharedMyKeyAdapter adapter) { 
    this.adapter = adapter; 
  }

  /**
   * The byte is ignored. This only exposes the private constructor within the package.
   */
  SharedMyKeyViewHolder(final SharedMyKeyAdapter adapter, final byte ignored) {
    this(adapter);
  }

  final SharedMyKeyAdapter adapter;

  TextView nameView;

  TextView detailView;

  CheckBox checkBox;

  LinearLayout nameContainer;

  LinearLayout detailContainer;
}
