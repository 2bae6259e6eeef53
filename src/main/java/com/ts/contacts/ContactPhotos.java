/*
 * Turns a contact lookup URI into a photo bitmap, falling back to one shared default bitmap
 * decoded once from a drawable resource. getPhoto first checks a synchronized LruMap keyed by the
 * lookup URI. On a miss it queries the contacts provider for the contact's id, opens that
 * contact's photo stream and caches whichever bitmap results, default included. clearCache empties
 * the map.
 */
package com.ts.contacts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import com.meltaria.ztextcore.core.DrawableIds;
import com.ts.util.LruMap;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

public final class ContactPhotos {
  private static final String[] projection = new String[]{
    Contacts._ID,
    Contacts.DISPLAY_NAME,
    Contacts.LOOKUP_KEY
  };
  
  private static final Map photoCache = 
    Collections.synchronizedMap(new LruMap(2));
  
  private static final Object lock = new Object();

  /**
   * Decoded lazily under lock by getDefaultPhoto and then reused for every fallback.
   */
  private static Bitmap defaultPhoto;
  
  public static Bitmap getDefaultPhoto(Context context) {
    synchronized (lock) {
      if (defaultPhoto == null) {
        defaultPhoto = BitmapFactory.decodeResource(
          context.getResources(), DrawableIds.defaultContactPhoto);
      }
      
      return defaultPhoto;
    }
  }
  
  public static Bitmap getPhoto(Context context, Uri lookupUri) {
    if (lookupUri == null) {
      return getDefaultPhoto(context);
    }
    
    Bitmap photo = (Bitmap) photoCache.get(lookupUri);
    
    if (photo == null) {
      Cursor cursor = context.getContentResolver().query(lookupUri, 
        projection, null, null, null);
      
      try {
        // Column 0 of the projection is Contacts._ID, which is appended to CONTENT_URI to build
        // the contact URI the photo stream call expects.
        if (cursor != null && cursor.moveToFirst()) {
          Uri uri = Contacts.CONTENT_URI
            .buildUpon()
            .appendPath(Long.valueOf(cursor.getLong(0)).toString())
            .build();

          InputStream input = Contacts
            .openContactPhotoInputStream(context.getContentResolver(), uri);
          
          // A null stream means the contact has no photo, so the default is used.
          if (input == null) {
            photo = getDefaultPhoto(context);
          } else {
            photo = BitmapFactory.decodeStream(input);
          }
        } else {
          photo = getDefaultPhoto(context);
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
      
      // Defaults are cached too, so a contact without a photo is not queried again until its entry
      // is evicted or clearCache runs.
      photoCache.put(lookupUri, photo);
    }
    
    return photo;
  }
  
  public static void clearCache() {
    photoCache.clear();
  }
}
