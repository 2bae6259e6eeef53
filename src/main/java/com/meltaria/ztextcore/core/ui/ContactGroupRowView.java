/*
 * A checkable list row for one contact group. bind stores the group and shows it as checked when
 * the fragment's selectedGroups map contains its contactId. toggleSelection flips the check and
 * then adds the group to the fragment or removes it, so bind must run before any toggle.
 */
package com.meltaria.ztextcore.core.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.ts.contacts.ContactEntry;

final class ContactGroupRowView extends LinearLayout {

  final ContactSelectionGroupsFragment fragment;

    private ContactEntry group;

    private CheckedTextView checkedView;

    public ContactGroupRowView(final ContactSelectionGroupsFragment fragment, final Context context) {
      super(context);
      this.fragment = fragment;

      final LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflates into this view and attaches the result, so the findViewById call below finds the
      // inflated children.
      inflater.inflate(LayoutIds.contactGroupRow, this, true);

      checkedView = (CheckedTextView)findViewById(ViewIds.checkedText);
    }

    public final void toggleSelection() {
      // The toggle runs first, so isChecked reports the new state, and that state decides between
      // add and remove.
      this.checkedView.toggle();
      if (this.checkedView.isChecked()) {
        fragment.addGroup(this.group);
      } else {
        fragment.removeGroup(this.group);
      }
    }

    public final void bind(final ContactEntry entry) {
      this.group = entry;
      // CursorAdapter reuses row views, so both branches set the check state to clear anything
      // left from a previous group.
      if (fragment.selectedGroups.containsKey(entry.contactId)) {
        this.checkedView.setChecked(true);
      } else {
        this.checkedView.setChecked(false);
      }
      this.checkedView.setText(entry.displayName);
    }


  }
