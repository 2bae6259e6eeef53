/*
 * Turns each row of a group cursor into a ContactGroupRowView for the group selection fragment.
 * bindView reads a ContactEntry at the cursor's current position and passes it to the row. newView
 * creates the row with the fragment and binds it immediately.
 */
package com.meltaria.ztextcore.core.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.ts.contacts.ContactAccessor;
import com.ts.contacts.ContactEntry;

final class ContactGroupCursorAdapter extends CursorAdapter {

  final ContactSelectionGroupsFragment fragment;

    public ContactGroupCursorAdapter(final ContactSelectionGroupsFragment fragment, final Context context) {
      // A null cursor is passed, so no rows show until a cursor is supplied.
      super(context, null);
      this.fragment = fragment;
    }

    @Override
    public final void bindView(final View view, final Context context, final Cursor cursor) {
      ContactAccessor.getInstance();
      fragment.getActivity();
      final ContactEntry entry = ContactAccessor.getGroupData(cursor);
      ((ContactGroupRowView) view).bind(entry);
    }

    @Override
    public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
      // The row keeps the fragment so that its toggle can add groups to, or remove them from, the
      // fragment's selection.
      final ContactGroupRowView groupRowView = new ContactGroupRowView(fragment, context);
      bindView(groupRowView, context, cursor);
      return groupRowView;
    }
  }
