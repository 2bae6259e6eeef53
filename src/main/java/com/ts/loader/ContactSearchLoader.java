package com.ts.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.ts.contacts.ContactAccessor;
import com.ts.data.IdentityKeyAccessor;

import java.util.List;

/**
 * A {@link CursorLoader} that searches contacts with the given filter
 * string. A null or blank filter loads the unfiltered list.
 */
public final class ContactSearchLoader extends CursorLoader {
  private final String query;
  private final Context appContext;

  public ContactSearchLoader(Context context, String query) {
    super(context);
    this.query = query;
    // The application context is kept because the query runs off the main thread and may outlive
    // the calling screen.
    this.appContext = context.getApplicationContext();
  }

  @Override
  public Cursor loadInBackground() {
    // A whitespace-only filter such as "   " counts as blank and loads every contact.
    if ((query == null) || (query.trim().length() == 0)) {
      return IdentityKeyAccessor.getContacts(appContext).getAll();
    } else {
      // look up the contacts matching the query, then query those entries
      List contactAddressKeys =
          ContactAccessor.getInstance().searchContacts(query, appContext.getContentResolver());

      // Only entries whose keys came back from the contact search are returned; no matches give no
      // rows.
      return IdentityKeyAccessor.getContacts(appContext).filter(contactAddressKeys);
    }
  }
}
