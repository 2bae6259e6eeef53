/*
 * Fills IdentityKeyView rows from a cursor of identity key records for the review identities
 * fragment. newView only inflates the row layout. bindView reads the record at the cursor's
 * current position, using the master secret given at construction, and sets the row's identity
 * key.
 */
package com.meltaria.ztextcore.core.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.meltaria.ztextcore.core.LayoutIds;
import com.ts.crypto.MasterSecret;
import com.ts.data.IdentityKeyAccessor;
import com.ts.database.IdentityKeyRecord;

final class IdentityKeyCursorAdapter extends CursorAdapter {

  final ReviewIdentitiesFragment fragment;

  private final MasterSecret masterSecret;

  private final LayoutInflater inflater;

  public IdentityKeyCursorAdapter(final ReviewIdentitiesFragment fragment, final Context context,
      final MasterSecret masterSecret) {
    // Starts with no cursor, so there are no rows until one is supplied.
    super(context, null);
    this.fragment = fragment;
    this.masterSecret = masterSecret;
    inflater = LayoutInflater.from(context);
  }

  @Override
  public final void bindView(final View view, final Context context, final Cursor cursor) {
    final IdentityKeyRecord record = IdentityKeyAccessor.getIdentities(context).readRecord(masterSecret, cursor);
    ((IdentityKeyView) view).set(record.getIdentityKey());
  }

  @Override
  public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
    // Inflated against parent for layout params but not attached, because the list attaches rows
    // itself. The layout's root must be an IdentityKeyView, or the cast in bindView fails.
    return inflater.inflate(LayoutIds.identityKeyRow, parent, false);
  }
}
