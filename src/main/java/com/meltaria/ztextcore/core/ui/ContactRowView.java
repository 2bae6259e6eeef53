/*
 * A checkable list row for one contact that shows the name and the first phone number. bind stores
 * the ContactData and sets the check mark from the fragment's selectedContacts map, keyed by
 * contact id. On toggleSelection, a contact with exactly one number is added directly. A contact
 * with any other count goes to the fragment together with the check view. Unchecking removes the
 * contact.
 */
package com.meltaria.ztextcore.core.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.ts.contacts.ContactAccessor.ContactData;

final class ContactRowView extends RelativeLayout {

  final ContactSelectionListFragment fragment;

    private ContactData mContactData;

    private CheckedTextView checkedView;
    private TextView primaryView;
    private TextView detailView;

    public ContactRowView(final ContactSelectionListFragment fragment, final Context context) {
      super(context);
      this.fragment = fragment;

      final LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      inflater.inflate(LayoutIds.contactRow, this, true);

      checkedView = (CheckedTextView)findViewById(ViewIds.checkedText);
      primaryView = (TextView)findViewById(ViewIds.primaryText);
      detailView = (TextView)findViewById(ViewIds.secondaryText);
    }

    public final void toggleSelection() {
      this.checkedView.toggle();
      if (this.checkedView.isChecked()) {
        // A single number needs no choice. Any other count takes the multi-number path, which also
        // receives checkedView so it can change the check mark.
        if (this.mContactData.numbers.size() == 1) {
          fragment.addSingleNumberContact(this.mContactData);
        } else {
          fragment.addMultipleNumberContact(this.mContactData, checkedView);

        }
      } else {
        fragment.removeContact(this.mContactData);
      }
    }

    public final void bind(final ContactData data) {
      this.mContactData = data;
      // Rows are reused, so the check state is set in both branches.
      if (fragment.selectedContacts.containsKey(data.id)) {
        this.checkedView.setChecked(true);
      } else {
        this.checkedView.setChecked(false);
      }
      this.checkedView.setText(data.name);
      // A contact with no numbers gets a disabled check view and blank number texts. Otherwise
      // only the first number (index 0) is shown, even when there are several.
      if (data.numbers.isEmpty()) {
        this.checkedView.setEnabled(false);
        this.primaryView.setText("");
        this.detailView.setText("");
      } else {
        this.checkedView.setEnabled(true);
        this.primaryView.setText(data.numbers.get(0).type);
        this.detailView.setText(data.numbers.get(0).number);
      }
    }
  }
