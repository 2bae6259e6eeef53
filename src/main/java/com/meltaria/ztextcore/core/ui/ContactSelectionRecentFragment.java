package com.meltaria.ztextcore.core.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.ts.contacts.ContactAccessor.ContactData;

import java.util.HashMap;
import java.util.Map;

/**
 * The recent calls, newest first; each chosen call brings its number.
 */
public class ContactSelectionRecentFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
  /** The chosen calls by id, each with its number. */
  final Map selectedContacts = new HashMap();

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setListAdapter(new RecentContactsAdapter(this, getActivity()));
    getLoaderManager().initLoader(0, null, this);
  }

  @Override
  public void onListItemClick(ListView list, View view, int position, long id) {
    ((RecentContactView) view).toggleSelection();
  }

  final void addSingleNumberContact(ContactData contactData) {
    selectedContacts.put(contactData.id, contactData);
  }

  final void removeContact(ContactData contactData) {
    selectedContacts.remove(contactData.id);
  }

  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new CursorLoader(getActivity(), Calls.CONTENT_URI, new String[] {Calls._ID, Calls.CACHED_NAME,
        Calls.CACHED_NUMBER_LABEL, Calls.NUMBER, Calls.TYPE, Calls.DATE}, null, null, Calls.DEFAULT_SORT_ORDER);
  }

  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    ((CursorAdapter) getListAdapter()).swapCursor(cursor);
  }

  public void onLoaderReset(Loader<Cursor> loader) {
    ((CursorAdapter) getListAdapter()).swapCursor(null);
  }
}
