package com.meltaria.ztextcore.core.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.meltaria.ztextcore.core.StringIds;
import com.ts.crypto.MasterSecret;
import com.ts.loader.IdentityListLoader;

/**
 * The saved identity keys, each shown with the contact's number and the key's fingerprint.
 */
public class ReviewIdentitiesFragment extends ListFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setEmptyText(getString(StringIds.noIdentities));
    setListAdapter(new IdentityKeyCursorAdapter(this, getActivity(),
        (MasterSecret) getActivity().getIntent().getParcelableExtra("master_secret")));
    getLoaderManager().initLoader(0, null, this);
  }

  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new IdentityListLoader(getActivity());
  }

  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    ((IdentityKeyCursorAdapter) getListAdapter()).swapCursor(cursor);
  }

  public void onLoaderReset(Loader<Cursor> loader) {
    ((IdentityKeyCursorAdapter) getListAdapter()).swapCursor(null);
  }
}
