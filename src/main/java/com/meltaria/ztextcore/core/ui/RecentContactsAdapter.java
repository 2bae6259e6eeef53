/*
 * Cursor adapter that shows recent calls as RecentContactView rows. newView builds a row tied to
 * the fragment and binds it at once. bindView reads one cursor row's columns and hands them to
 * that row's bindContact. The adapter starts with a null cursor, so nothing shows until a cursor
 * is supplied.
 */
package com.meltaria.ztextcore.core.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

final class RecentContactsAdapter extends CursorAdapter {

    final ContactSelectionRecentFragment fragment;

    public RecentContactsAdapter(final ContactSelectionRecentFragment fragment,
            final Context context) {
        super(context, null);
        this.fragment = fragment;
    }

    @Override
    public final void bindView(final View view, final Context context,
            final Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks any of these
        // six columns, so the query must project _id, name, numberlabel, number, type and date.
        long _id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        String numberLabel = cursor.getString(cursor.getColumnIndexOrThrow("numberlabel"));
        String address = cursor.getString(cursor.getColumnIndexOrThrow("number"));
        int callType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));

        ((RecentContactView) view).bindContact(
                _id, name, numberLabel, address, callType, date);
    }

    @Override
    public final View newView(final Context context, final Cursor cursor,
            final ViewGroup parent) {
        // Every row shares the adapter's fragment, which its selection toggles update.
        RecentContactView rowView = new RecentContactView(this.fragment, context);
        bindView(rowView, context, cursor);
        return rowView;
    }

}
