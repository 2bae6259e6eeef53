/*
 * Settles a contact's selection when a dialog closes, whether by a button or by cancelling. If
 * selectedContacts has no entry for the contact, or the entry has no numbers left, the contact
 * ends up unselected. The given check view is cleared, or the list is refreshed when there is no
 * check view.
 */
package com.meltaria.ztextcore.core.ui;

import android.content.DialogInterface;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;

import com.ts.contacts.ContactAccessor.ContactData;

final class SelectionDismissListener implements DialogInterface.OnCancelListener,
DialogInterface.OnClickListener {

  final ContactSelectionListFragment fragment;

  private final ContactData contactData;

  private final CheckedTextView checkedView;

  public SelectionDismissListener(final ContactSelectionListFragment fragment,
      final ContactData contactData, final CheckedTextView checkedView) {
    this.fragment = fragment;
    this.contactData = contactData;
    this.checkedView = checkedView;
  }

  @Override
  public final void onCancel(final DialogInterface dialog) {
    // Cancelling is handled like a button press. which is not read, so 0 is passed.
    this.onClick(dialog, 0);
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    final ContactData data = (ContactData) fragment.selectedContacts
        .get(this.contactData.id);
    if (data == null) {
      if (this.checkedView != null) {
        this.checkedView.setChecked(false);
      }
    } else if (data.numbers.size() == 0) {
      // An entry with zero numbers is dropped, so the contact counts as unselected. Long.valueOf
      // boxes the id to match the map's key.
      fragment.selectedContacts.remove(Long.valueOf(data.id));
      if (this.checkedView != null) {
        this.checkedView.setChecked(false);
      }

    }
    // With no check view to update, the list's CursorAdapter is told its data changed, so rows
    // rebind and take their check state from selectedContacts.
    if (this.checkedView == null) {
      ((CursorAdapter) fragment.getListView().getAdapter())
      .notifyDataSetChanged();
    }
  }
}
