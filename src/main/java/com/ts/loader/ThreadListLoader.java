/*
 * Loads the cursor of all threads from the IdentityKeyAccessor threads accessor, using the
 * application context.
 */
package com.ts.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.ts.data.IdentityKeyAccessor;

/**
 * A {@link CursorLoader} that loads the unfiltered thread list.
 */
public final class ThreadListLoader extends CursorLoader {
  private final Context appContext;

  public ThreadListLoader(Context context) {
    super(context);
    this.appContext = context.getApplicationContext();
  }

  @Override
  public Cursor loadInBackground() {
    // Runs on the loader's background thread, with no filter applied.
    return IdentityKeyAccessor.getThreads(appContext).getAll();
  }
}
