/*
 * Keeps the title TextView of one SecuritySettingsAdapter row. The adapter creates one per row and
 * attaches it as the row's tag.
 */
package com.meltaria.ztextcore.core.ui;

import android.widget.TextView;

final class SecuritySettingsViewHolder {
  private SecuritySettingsViewHolder(final SecuritySettingsAdapter adapter) {
    this.adapter = adapter;
  }

  /**
   * The byte is ignored. This gives package access to the private constructor.
   */
  SecuritySettingsViewHolder(final SecuritySettingsAdapter adapter, final byte ignored) {
    this(adapter);
  }
  
  final SecuritySettingsAdapter adapter;
  

    TextView nameView;

  }
