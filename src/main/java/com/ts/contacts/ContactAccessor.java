package com.ts.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Look-ups in the device's contacts.
 */
public final class ContactAccessor {
  private static final ContactAccessor instance = new ContactAccessor();

  public static ContactAccessor getInstance() {
    return instance;
  }

  /**
   * The phone numbers whose contact or number matches the text, with the columns: 0 id, 1 person
   * id, 2 phone type, 3 number, 4 custom label, 5 name.
   */
  public Cursor queryPhones(CharSequence constraint, ContentResolver resolver) {
    Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI,
        Uri.encode(constraint == null ? "" : constraint.toString()));
    return resolver.query(uri, new String[] {Phone._ID, Phone.CONTACT_ID, Phone.TYPE, Phone.NUMBER,
        Phone.LABEL, Phone.DISPLAY_NAME}, null, null, Phone.DISPLAY_NAME);
  }

  /** The label of a phone type, e.g. "Mobile", or the custom label. */
  public CharSequence getTypeLabel(Context context, int type, CharSequence label) {
    return Phone.getTypeLabel(context.getResources(), type, label);
  }
}
