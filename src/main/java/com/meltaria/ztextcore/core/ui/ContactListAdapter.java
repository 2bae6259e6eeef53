/*
 * Fills rows for the keys list of KeysIHaveActivity. Each row shows the contact's name, the
 * formatted number and a check box set from the contact's selection state. When the activity's
 * showDetails flag is set, the row adds the key's subject and fingerprint.
 */
package com.meltaria.ztextcore.core.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.ViewIds;
import com.meltaria.ztextcore.core.entities.ContactInfo;

import java.util.List;

/**
 * Adapter for the contacts whose keys this device holds. With the activity's details on, each row
 * also shows the key's subject and fingerprint.
 */
final class ContactListAdapter extends ArrayAdapter {
  final KeysIHaveActivity activity;

  public ContactListAdapter(final KeysIHaveActivity activity, final List contactList) {
    super(activity, LayoutIds.contactInfoRow, contactList);
    this.activity = activity;
  }

  @Override
  public final View getView(final int position, final View convertView, final ViewGroup parent) {
    // A recycled row is reused when one is offered. A new row is inflated without a parent, so it
    // is not attached here.
    final View rowView = convertView != null ? convertView
        : activity.getLayoutInflater().inflate(LayoutIds.contactInfoRow, null);
    final ContactInfo contactInfo = (ContactInfo) getItem(position);
    String detail = MmsApp.formatPhoneNumber(contactInfo.getNumber());
    // showDetails is read on every getView call, so toggling it changes only the rows drawn
    // afterwards. For example, a detailed row shows the formatted number, the distinguished name
    // and the fingerprint on three lines.
    if (activity.showDetails) {
      detail += "\n" + contactInfo.getDistinguishedName() + "\n" + contactInfo.getKeyFingerprint();
    }
    ((TextView) rowView.findViewById(ViewIds.nameText)).setText(contactInfo.getName());
    ((TextView) rowView.findViewById(ViewIds.detailText)).setText(detail);
    ((CheckBox) rowView.findViewById(ViewIds.selectionCheckBox)).setChecked(contactInfo.isSelected());
    // The check box is set from the item every time, so a recycled row never keeps the previous
    // contact's check state.
    return rowView;
  }
}
