/*
 * Shows contacts as rows of name, number and a check box that reflects each contact's selected
 * flag. The row count comes from the list given to the constructor, but the row data is read from
 * activity.contactInfoList by position, so the two must match in length and order. Each call
 * builds a fresh row and holder and stores the holder as the row's tag.
 */
package com.meltaria.ztextcore.core.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.meltaria.ztextcore.core.entities.ContactInfo;

import java.util.List;

final class RemoveKeyAdapter extends ArrayAdapter {

  final RemoveKeyActivity activity;
  
    private RemoveKeyAdapter(final RemoveKeyActivity activity, final List contactList) {
      // The layout id is not used for drawing because getView is overridden. ArrayAdapter still
      // takes getCount from contactList.
      super(activity, android.R.layout.simple_list_item_1, contactList);
      this.activity = activity;
    }

    /**
     * The byte argument is ignored. It gives package access to the private constructor.
     */
    RemoveKeyAdapter(final RemoveKeyActivity activity, final List contactList, final byte ignored) {
      this(activity, contactList);
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
      // A new row is inflated every time; convertView is not reused
      final View rowView = activity.getLayoutInflater().inflate(LayoutIds.contactInfoRow, null);

      final ContactInfo contactInfo = (ContactInfo) activity.contactInfoList.get(position);

      final RemoveKeyViewHolder viewHolder = new RemoveKeyViewHolder(this, (byte) 0);
      viewHolder.nameView = (TextView) rowView.findViewById(ViewIds.nameText);
      viewHolder.detailView = (TextView) rowView.findViewById(ViewIds.detailText);
      viewHolder.checkBox = (CheckBox) rowView.findViewById(ViewIds.selectionCheckBox);

      viewHolder.nameView.setText(contactInfo.getName());
      viewHolder.detailView.setText(contactInfo.getNumber());
      // Every view is set from the current item, so nothing carries over between positions.
      viewHolder.checkBox.setChecked(contactInfo.isSelected());

      rowView.setTag(viewHolder);
      return rowView;
    }
  } // End array adapter!
