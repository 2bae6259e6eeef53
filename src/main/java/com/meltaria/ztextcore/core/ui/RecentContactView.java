/*
 * One row of the recent calls list. bindContact fills in the name, number, label, relative date
 * and call type icon, then rebuilds the row's contact data. toggleSelection flips the check mark
 * and adds that contact to the owning fragment's selection or removes it. On each bind, the check
 * state is read back from the fragment's selectedContacts, so a recycled row shows the mark for
 * its current entry.
 */
package com.meltaria.ztextcore.core.ui;

import android.content.Context;
import android.provider.CallLog.Calls;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltaria.ztextcore.core.DrawableIds;
import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.ts.contacts.ContactAccessor;

final class RecentContactView extends RelativeLayout {

    /**
     * Rebuilt on every bind, and toggleSelection passes this object to the fragment, so it always
     * describes the row currently shown.
     */
    private ContactAccessor.ContactData contactData;
    private ImageView photoView;
    private TextView dateView;
    private TextView typeLabelView;
    private TextView numberView;
    private CheckedTextView nameCheckView;
    private Context context;
    final ContactSelectionRecentFragment fragment;

    public RecentContactView(final ContactSelectionRecentFragment fragment, final Context context) {
        super(context);

        this.fragment = fragment;

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true adds the layout's children to this view, which lets the
        // findViewById calls below find them.
        inflater.inflate(LayoutIds.recent_contact_item, this, true);

        this.context = context;
        photoView = (ImageView) this.findViewById(ViewIds.photo);
        dateView = (TextView) this.findViewById(ViewIds.date);
        typeLabelView = (TextView) this.findViewById(ViewIds.number_label);
        numberView = (TextView) this.findViewById(ViewIds.number);
        nameCheckView = (CheckedTextView) this.findViewById(ViewIds.name);
    }

    /**
     * The check mark decides the action: once toggled, a checked row adds its single-number
     * contact and an unchecked row removes it.
     */
    public final void toggleSelection() {
        nameCheckView.toggle();

        if (nameCheckView.isChecked()) {
            fragment.addSingleNumberContact(contactData);
        } else {
            fragment.removeContact(contactData);
        }
    }

    public final void bindContact(final long _id, String name, final String numberLabel,
            final String address, final int callType, final long date) {
        String contactName = name;
        // When the cursor has no name, a lookup by number is tried, and it can still return null.
        if (contactName == null) {
            contactName = ContactAccessor.getInstance().getNameForNumber(
                    fragment.getActivity(), address);
        }

        // For example, the name Ann shows Ann with the number below it, while a null or empty name
        // puts the number in the name slot and blanks the number line.
        if (contactName != null && !contactName.equals("")) {
            nameCheckView.setText(contactName);
            numberView.setText(address);
            typeLabelView.setText(numberLabel);
        } else {
            nameCheckView.setText(address);
            numberView.setText("");
            typeLabelView.setText(numberLabel);
        }

        // Shows the call time relative to now, rounded to minutes and abbreviated, as a phrase
        // such as five minutes ago.
        dateView.setText(DateUtils.getRelativeDateTimeString(this.context,
                date, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE));

        // Each icon accepts either of two codes. Any other value clears the image.
        if (callType == Calls.INCOMING_TYPE || callType == 1023) {
            photoView.setImageDrawable(
                getResources().getDrawable(DrawableIds.incoming_call));
        } else if (callType == Calls.OUTGOING_TYPE || callType == 1024) {
            photoView.setImageDrawable(
                getResources().getDrawable(DrawableIds.outgoing_call));
        } else if (callType == Calls.MISSED_TYPE || callType == 1025) {
            photoView.setImageDrawable(
                getResources().getDrawable(DrawableIds.missed_call));
        } else {
            // Clearing the image keeps a recycled row from showing the previous entry's icon.
            photoView.setImageDrawable(null);
        }

        // The contact is keyed by the call entry's _id and carries the resolved name, which may be
        // null or empty, with the called address as its only number.
        contactData =
                new ContactAccessor.ContactData(_id, contactName);
        contactData.numbers.add(
                new ContactAccessor.NumberData(null, address));

        // Selection is keyed by the same _id, so the row shows checked exactly when the fragment
        // already holds it.
        if (fragment.selectedContacts.containsKey(_id)) {
            nameCheckView.setChecked(true);
        } else {
            nameCheckView.setChecked(false);
        }
    }
}
