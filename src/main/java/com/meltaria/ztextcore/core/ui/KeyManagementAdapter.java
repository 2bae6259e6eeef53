package com.meltaria.ztextcore.core.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.ViewIds;

import java.util.List;

/**
 * Adapter for the key management list: one titled row a KeyManagementItem.
 */
final class KeyManagementAdapter extends ArrayAdapter {

  public KeyManagementAdapter(final KeyManagementActivity activity, final List list) {
    super(activity, LayoutIds.securitySettingsRow, list);
  }

  @Override
  public final View getView(final int position, final View convertView, final ViewGroup parent) {
    final View rowView = convertView != null ? convertView
        : View.inflate(getContext(), LayoutIds.securitySettingsRow, null);
    final KeyManagementItem item = (KeyManagementItem) getItem(position);
    ((TextView) rowView.findViewById(ViewIds.nameText)).setText(item.getTitleRes());
    return rowView;
  }
}
