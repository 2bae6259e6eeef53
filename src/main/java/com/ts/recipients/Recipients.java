/*
 * Builds one Recipient per space-separated number. An AsyncTask then looks each one up in the
 * device contacts in the background, and back on the main thread it calls every listener
 * registered so far. Until then names and contact URIs are null, so toShortString shows numbers.
 * The constructor, the background lookup and the getters all share the same list.
 */
package com.ts.recipients;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.ts.components.ChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The recipients of a conversation. Their contact details are looked up in the background; the
 * listeners are told once that is done.
 */
public final class Recipients {
  private final List<Recipient> recipients = new ArrayList<Recipient>();
  private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

  /**
   * The recipients of these numbers, separated by spaces, with a look-up of their contacts
   * started.
   */
  public Recipients(final Context context, String numbers) {
    // The text is trimmed and split on runs of spaces, so "1 2" and " 1  2 " both give two
    // recipients. An empty string gives none, and getPrimaryRecipient would then throw.
    for (String number : TextUtils.split(numbers.trim(), " +")) {
      recipients.add(new Recipient(null, number, null));
    }
    // Only the application context is captured by the task, not the calling screen's context.
    final Context appContext = context.getApplicationContext();
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        for (Recipient recipient : recipients) {
          lookUp(appContext, recipient);
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // Iterates over a copy, so a listener may add listeners while it is being called.
        // Listeners added after this point are never told.
        for (ChangeListener listener : new ArrayList<ChangeListener>(listeners)) {
          listener.onChanged();
        }
      }
    }.execute();
  }

  private static void lookUp(Context context, Recipient recipient) {
    // The number is URI-encoded before it is appended to the filter URI; only the first matching
    // contact is used.
    Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(recipient.getNumber()));
    Cursor cursor = context.getContentResolver().query(uri,
        new String[] {PhoneLookup._ID, PhoneLookup.LOOKUP_KEY, PhoneLookup.DISPLAY_NAME}, null, null, null);
    // With no cursor, the recipient stays as it was.
    if (cursor == null) {
      return;
    }
    try {
      if (cursor.moveToFirst()) {
        recipient.setContact(cursor.getString(2), Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1)));
      }
    } finally {
      cursor.close();
    }
  }

  public void addListener(ChangeListener listener) {
    listeners.add(listener);
  }

  public List<Recipient> getRecipientsList() {
    return recipients;
  }

  public boolean isSingleRecipient() {
    return recipients.size() == 1;
  }

  public Recipient getPrimaryRecipient() {
    return recipients.get(0);
  }

  /** The numbers, separated by spaces, as the message store keys its threads. */
  public String toNumberString() {
    List<String> numbers = new ArrayList<String>();
    for (Recipient recipient : recipients) {
      numbers.add(recipient.getNumber());
    }
    return TextUtils.join(" ", numbers);
  }

  /** The names (or numbers), separated by commas. */
  public String toShortString() {
    List<String> names = new ArrayList<String>();
    for (Recipient recipient : recipients) {
      names.add(recipient.toShortString());
    }
    return TextUtils.join(", ", names);
  }
}
