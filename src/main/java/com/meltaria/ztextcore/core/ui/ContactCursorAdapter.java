/*
 * Turns each row of a contact cursor into a ContactRowView for the contact selection list
 * fragment. newView builds a row that holds the fragment and binds it at once. bindView reads a
 * ContactData at the cursor's current position and hands it to the row, which sets its check mark
 * from the fragment's selection.
 */
package com.meltaria.ztextcore.core.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.ts.contacts.ContactAccessor;
import com.ts.contacts.ContactAccessor.ContactData;

final class ContactCursorAdapter extends CursorAdapter {

  final ContactSelectionListFragment fragment;

    public ContactCursorAdapter(final ContactSelectionListFragment fragment, final Context context) {
      // Starts with a null cursor, so the list stays empty until a cursor is supplied.
      super(context, null);
      this.fragment = fragment;
    }

    @Override
    public final void bindView(final View view, final Context context, final Cursor cursor) {
      ContactAccessor.getInstance();
      final ContactData contactData = ContactAccessor.getContactData(context, cursor);
      ((ContactRowView) view).bind(contactData);
    }

    @Override
    public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
      final ContactRowView contactRowView = new ContactRowView(fragment, context);
      bindView(contactRowView, context, cursor);
      return contactRowView;
    }
  }
