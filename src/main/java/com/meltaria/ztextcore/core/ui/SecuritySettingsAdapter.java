/*
 * Renders each SecuritySettingsItem as a row. The item supplies the layout and title resources,
 * and its enum constant picks the text colour. convertView is never reused, and every call
 * inflates the item's own layout. LOGOUT and CHANGE_PIN get a literal colour value, and the other
 * three use the dividerColor resource.
 */
package com.meltaria.ztextcore.core.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meltaria.ztextcore.core.ColorIds;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.ViewIds;

import java.util.List;

final class SecuritySettingsAdapter extends ArrayAdapter {
    final SecuritySettingsActivity activity;

    public SecuritySettingsAdapter(final SecuritySettingsActivity activity, final List list) {
      super(activity, android.R.layout.simple_list_item_1, list);
      this.activity = activity;
      // End contructor!
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {

      // The item is read from activity.securitySettingsItemList by position, while getCount uses
      // the list given to the constructor, so both must have the same length.
      final SecuritySettingsItem securitySettingsItem = (SecuritySettingsItem) activity.securitySettingsItemList.get(position);

      // Next, we'll create the view to be used for the list row, and
      // initialize the ViewHolder.
      final int layoutId = securitySettingsItem.getLayoutRes();

      final View rowView = activity.getLayoutInflater().inflate(layoutId, null);
      final SecuritySettingsViewHolder viewHolder = new SecuritySettingsViewHolder(this, (byte) 0);
      viewHolder.nameView = (TextView) rowView.findViewById(ViewIds.nameText);
      // getTitleRes is a string resource id and is resolved to text here.
      viewHolder.nameView.setText(activity.getString(securitySettingsItem.getTitleRes()));
      rowView.setTag(viewHolder);

      // Last, we'll set the row's text color.
      switch (securitySettingsItem) {

      case LOGOUT:

        MmsApp.getInstance().isSecure();
        // setTextColor takes a packed ARGB int, so this is a literal colour rather than a resource
        // lookup.
        viewHolder.nameView.setTextColor(-8947849);

        break;

      case CHANGE_PIN:

        MmsApp.getInstance().isSecure();
        viewHolder.nameView.setTextColor(-8947849);

        break;

      case KEY_MANAGEMENT:

        // Resource colours are looked up through the activity's Resources on every call.
        viewHolder.nameView.setTextColor(activity.getResources().getColor(ColorIds.dividerColor));

        break;

      case SECURE_MESSAGE_SETTINGS:

        viewHolder.nameView.setTextColor(activity.getResources().getColor(ColorIds.dividerColor));

        break;

      case FACTORY_RESET_DATA:

        viewHolder.nameView.setTextColor(activity.getResources().getColor(ColorIds.dividerColor));

        break;
      }
      return rowView;
    }
  } // End array adapter
