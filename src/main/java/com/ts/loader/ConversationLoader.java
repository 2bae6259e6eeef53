/*
 * Loads the cursor for one conversation id from the IdentityKeyAccessor conversations accessor. It
 * uses the application context kept at construction.
 */
package com.ts.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.ts.data.IdentityKeyAccessor;

/**
 * A {@link CursorLoader} that loads the cursor for a single id.
 */
public final class ConversationLoader extends CursorLoader {
  private final long conversationId;
  private final Context appContext;

  public ConversationLoader(Context context, long conversationId) {
    super(context);
    this.appContext = context.getApplicationContext();
    this.conversationId = conversationId;
  }

  @Override
  public Cursor loadInBackground() {
    // Runs on the loader's background thread; the id is fixed when the loader is built, so showing
    // another conversation needs a new loader.
    return IdentityKeyAccessor.getConversations(appContext).getConversation(conversationId);
  }
}
