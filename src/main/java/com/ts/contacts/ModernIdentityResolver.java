package com.ts.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Profile;

/**
 * Finds this device's own contact through the owner's profile.
 */
final class ModernIdentityResolver extends IdentityResolver {
  public ModernIdentityResolver(Context context) {
    super(context);
  }

  @Override
  public Uri getUri() {
    Cursor cursor = context.getContentResolver().query(Profile.CONTENT_URI,
        new String[] {Profile._ID, Profile.LOOKUP_KEY}, null, null, null);
    if (cursor == null) {
      return null;
    }
    try {
      return cursor.moveToFirst() ? Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1)) : null;
    } finally {
      cursor.close();
    }
  }

  @Override
  public boolean isAvailable() {
    return getUri() != null;
  }
}
