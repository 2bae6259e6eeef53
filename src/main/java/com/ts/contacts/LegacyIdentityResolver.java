/*
 * Finds a contact URI by looking up the device's own line number in the contacts PhoneLookup
 * table. When no number is reported, it falls back to a URI string saved in default shared
 * preferences under pref_choose_identity. getUri and isAvailable both call getPhoneNumber and
 * lookupUri afresh, so each call queries the telephony service and the contacts provider again.
 */
package com.ts.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

final class LegacyIdentityResolver extends IdentityResolver {
  public LegacyIdentityResolver(Context context) {
    super(context);
  }
  
  private Uri lookupUri(String mobileNumber) {
    Uri lookupContentUri = null;
    
    final String[] projection = new String[]{
      ContactsContract.PhoneLookup.DISPLAY_NAME,
      ContactsContract.PhoneLookup.LOOKUP_KEY,
      ContactsContract.PhoneLookup._ID
    };
    
    // The number is URI-encoded and appended to the filter URI, so characters such as '+' or '#'
    // survive as one path segment.
    Uri baseUri = Uri.withAppendedPath(
      ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mobileNumber));
    
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
        baseUri, projection, null, null, null);
      
      if (cursor == null) { return null; }
      
      if (cursor.moveToFirst()) {
        // Column 2 is _ID and column 1 is LOOKUP_KEY per the projection; only the first matching
        // row is used.
        lookupContentUri= ContactsContract.Contacts.getLookupUri(
          cursor.getLong(2), cursor.getString(1));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    
    return lookupContentUri;
  }
  
  private String getPhoneNumber() {
    return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
      .getLine1Number();
  }
  
  private boolean hasPhoneNumber() {
    String phoneNumber = getPhoneNumber();
    return phoneNumber != null && phoneNumber.trim().length() > 0;
  }
  
  @Override
  public final Uri getUri() {
    SharedPreferences pref = 
      PreferenceManager.getDefaultSharedPreferences(context);
    String selfUri = pref.getString("pref_choose_identity", null);
    
    // A present phone number takes precedence even when lookupUri finds nothing; null is then
    // returned and the saved preference is not consulted.
    if (hasPhoneNumber()) {
      return lookupUri(getPhoneNumber());
    } else if (selfUri != null) {
      return Uri.parse(selfUri);
    } else {
      return null;
    }
  }
  
  @Override
  public final boolean isAvailable() {
    // The saved preference is ignored here, so this can be false while getUri returns a parsed
    // preference URI.
    return hasPhoneNumber() && (lookupUri(getPhoneNumber()) != null);
  }
}
