/*
 * Shows the contacts in the activity's contactInfoList as rows with a name and a formatted number,
 * and keeps the check box hidden. Only when convertView is null is a row inflated and its views
 * cached in a SharedMyKeyViewHolder tag. Otherwise the holder is read back from the recycled row's
 * tag. Because rows are recycled, every view is set on every call.
 */
package com.meltaria.ztextcore.core.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.ViewIds;
import com.meltaria.ztextcore.core.entities.ContactInfo;

import java.util.List;

final class SharedMyKeyAdapter extends ArrayAdapter {
  
  final SharedMyKeyActivity activity;
    
    private SharedMyKeyAdapter(final SharedMyKeyActivity activity, final List contactList) {
      super(activity, android.R.layout.simple_list_item_1, contactList);
      this.activity = activity;
    }

    SharedMyKeyAdapter(final SharedMyKeyActivity activity, final List contactList, final byte ignored) {
      this(activity, contactList);
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
      // Did they give us a row to re-use or not?
      final View rowView;
      final SharedMyKeyViewHolder viewHolder;

      if (convertView == null) {//We need to make a new row
        rowView = activity.getLayoutInflater().inflate(LayoutIds.contactInfoRow, null);

        viewHolder = new SharedMyKeyViewHolder(this, (byte) 0);
        viewHolder.nameView = (TextView) rowView.findViewById(ViewIds.nameText);
        viewHolder.detailView = (TextView) rowView.findViewById(ViewIds.detailText);
        viewHolder.checkBox = (CheckBox) rowView.findViewById(ViewIds.selectionCheckBox);
        viewHolder.nameContainer = (LinearLayout) rowView.findViewById(ViewIds.nameContainer);
        viewHolder.detailContainer = (LinearLayout) rowView.findViewById(ViewIds.detailContainer);

        rowView.setTag(viewHolder);
      } else {//We have a convertView
        rowView = convertView;
        // A recycled row always carries the holder set when it was inflated, so the cast holds for
        // rows this adapter made.
        viewHolder = (SharedMyKeyViewHolder) convertView.getTag();
      }

      // Data is read from activity.contactInfoList by position, while the count comes from the
      // constructor's list, so both must match.
      final ContactInfo contactInfo = (ContactInfo) activity.contactInfoList.get(position);
      final String name = contactInfo.getName();
      // The number is formatted first, so the emptiness check below tests the formatted text.
      final String number = MmsApp.formatPhoneNumber(contactInfo.getNumber());

      // getName must not be null here. An empty name hides the whole name container, and the text
      // is still cleared because a recycled row may hold an old name.
      if (name.length() == 0) {
        viewHolder.nameView.setText("");
        viewHolder.nameContainer.setVisibility(View.GONE);
      } else {
        viewHolder.nameView.setText(name);
        viewHolder.nameContainer.setVisibility(View.VISIBLE);
      }

      // The same rule applies to the number: empty formatted text hides the detail container.
      if (number.length() == 0) {
        viewHolder.detailView.setText("");
        viewHolder.detailContainer.setVisibility(View.GONE);
      } else {
        viewHolder.detailView.setText(number);
        viewHolder.detailContainer.setVisibility(View.VISIBLE);
      }

      // Checkboxes not used for this activity
      viewHolder.checkBox.setChecked(false);
      // This is set on every row, recycled ones included, so no check box ever shows.
      viewHolder.checkBox.setVisibility(View.GONE);

      return rowView;
    }
  }
