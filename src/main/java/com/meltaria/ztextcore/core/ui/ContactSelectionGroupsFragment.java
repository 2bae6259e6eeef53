/*
 * A list fragment of the device's contact groups, loaded through a CursorLoader sorted by title. A
 * row click toggles that row's selection. addGroup and removeGroup keep selectedGroups, which
 * ContactSelectionActivity reads when Done is chosen.
 */
package com.meltaria.ztextcore.core.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Groups;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.ts.contacts.ContactEntry;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's contact groups; a checked group brings its members' numbers.
 */
public class ContactSelectionGroupsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
  /** The checked groups by id. */
  final Map selectedGroups = new HashMap();

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setListAdapter(new ContactGroupCursorAdapter(this, getActivity()));
    // Loader id 0 with this fragment as callbacks. When data arrives, onLoadFinished fills the
    // adapter created just above.
    getLoaderManager().initLoader(0, null, this);
  }

  @Override
  public void onListItemClick(ListView list, View view, int position, long id) {
    ((ContactGroupRowView) view).toggleSelection();
  }

  final void addGroup(ContactEntry group) {
    // Entries are keyed by contactId, so adding the same group twice keeps one entry, and removing
    // an absent group changes nothing.
    selectedGroups.put(group.contactId, group);
  }

  final void removeGroup(ContactEntry group) {
    selectedGroups.remove(group.contactId);
  }

  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // The projection includes _ID, the column every CursorAdapter needs. Rows come back sorted by
    // group title.
    return new CursorLoader(getActivity(), Groups.CONTENT_URI, new String[] {Groups._ID, Groups.TITLE},
        null, null, Groups.TITLE);
  }

  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    ((CursorAdapter) getListAdapter()).swapCursor(cursor);
  }

  public void onLoaderReset(Loader<Cursor> loader) {
    ((CursorAdapter) getListAdapter()).swapCursor(null);
  }
}
