/*
 * Loads the identities cursor, sorted by number, in CursorLoader's background load for a screen.
 */
package com.ts.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.ts.data.IdentityKeyAccessor;

/**
 * A {@link CursorLoader} that loads the saved identity keys.
 */
public final class IdentityListLoader extends CursorLoader {
  private final Context appContext;

  public IdentityListLoader(Context context) {
    super(context);
    // Keeps the application context, so the store is looked up the same way whichever screen built
    // the loader.
    this.appContext = context.getApplicationContext();
  }

  @Override
  public Cursor loadInBackground() {
    return IdentityKeyAccessor.getIdentities(appContext).getAll();
  }
}
