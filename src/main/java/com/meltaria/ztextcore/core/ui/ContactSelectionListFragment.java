package com.meltaria.ztextcore.core.ui;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.ts.contacts.ContactAccessor.ContactData;
import com.ts.contacts.ContactAccessor.NumberData;
import com.ts.loader.ContactSearchLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * The contacts, filtered by the text in the filter box. A contact with one number is chosen at
 * once; for one with several, a dialog asks which numbers.
 */
public class ContactSelectionListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
  /** The chosen contacts by id, each with its chosen numbers. */
  final Map selectedContacts = new HashMap();
  private String filter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(LayoutIds.contactSelectionListFragment, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setListAdapter(new ContactCursorAdapter(this, getActivity()));
    ((EditText) getView().findViewById(ViewIds.contactFilter)).addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable text) {
        filter = text.toString();
        getLoaderManager().restartLoader(0, null, ContactSelectionListFragment.this);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
    getLoaderManager().initLoader(0, null, this);
  }

  @Override
  public void onListItemClick(ListView list, View view, int position, long id) {
    ((ContactRowView) view).toggleSelection();
  }

  final void addSingleNumberContact(ContactData contactData) {
    selectedContacts.put(contactData.id, contactData);
  }

  final void addMultipleNumberContact(ContactData contactData, CheckedTextView checkedView) {
    String[] numbers = new String[contactData.numbers.size()];
    for (int i = 0; i < numbers.length; i++) {
      NumberData number = contactData.numbers.get(i);
      numbers[i] = number.type + ": " + number.number;
    }
    SelectionDismissListener dismissListener = new SelectionDismissListener(this, contactData, checkedView);
    new AlertDialog.Builder(getActivity()).setTitle(contactData.name)
        .setMultiChoiceItems(numbers, null, new NumberChoiceListener(this, contactData))
        .setPositiveButton(android.R.string.ok, dismissListener)
        .setOnCancelListener(dismissListener)
        .show();
  }

  final void removeContact(ContactData contactData) {
    selectedContacts.remove(contactData.id);
  }

  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new ContactSearchLoader(getActivity(), filter);
  }

  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    ((CursorAdapter) getListAdapter()).swapCursor(cursor);
  }

  public void onLoaderReset(Loader<Cursor> loader) {
    ((CursorAdapter) getListAdapter()).swapCursor(null);
  }
}
