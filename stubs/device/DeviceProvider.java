/*
 * Stand-in for the device's own content providers, which Robolectric lacks (the SMS store,
 * content://sms, the contacts with the owner's profile, groups and phone look-up,
 * content://com.android.contacts, and the call log, content://call_log): an in-memory SQLite table
 * per authority and first path segment ("sms", "com_android_contacts_data", "call_log_calls"),
 * with the columns the app's code uses and no canned rows; the contacts' filter, look-up, profile
 * and photo URIs read views over those tables. The start and the tests register it, e.g.
 * Robolectric.setupContentProvider(DeviceProvider.class, "sms", "com.android.contacts", "call_log").
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceProvider extends ContentProvider {
  private static final String[] TABLES = {
      "sms (_id integer primary key autoincrement, address text, body text, date integer, type integer)",
      "com_android_contacts_contacts (_id integer primary key autoincrement, display_name text,"
          + " lookup text, photo blob, is_profile integer not null default 0)",
      "com_android_contacts_data (_id integer primary key autoincrement, contact_id integer,"
          + " mimetype text, data1 text, data2 integer, data3 text, is_primary integer not null default 0)",
      "com_android_contacts_groups (_id integer primary key autoincrement, title text)",
      "call_log_calls (_id integer primary key autoincrement, name text, numberlabel text, number text,"
          + " type integer, date integer)",
  };

  private static final String CONTACT_DATA = "com_android_contacts_data d JOIN com_android_contacts_contacts c"
      + " ON c._id = d.contact_id";

  /** Views the contacts' special URIs read, by their path's first segments. */
  private static final String[] VIEWS = {
      "phones AS SELECT d._id, d.contact_id, d.data1, d.data2, d.data3, c.display_name FROM " + CONTACT_DATA
          + " WHERE d.mimetype = 'vnd.android.cursor.item/phone_v2'",
      "phone_lookup AS SELECT c._id, c.lookup, c.display_name, d.data1 AS number FROM " + CONTACT_DATA
          + " WHERE d.mimetype = 'vnd.android.cursor.item/phone_v2'",
      "profile AS SELECT * FROM com_android_contacts_contacts WHERE is_profile = 1",
      "profile_data AS SELECT d.*, NULL AS photo_uri FROM " + CONTACT_DATA + " WHERE c.is_profile = 1",
      "people AS SELECT *, photo AS data15 FROM com_android_contacts_contacts WHERE is_profile = 0",
  };

  private SQLiteOpenHelper store;

  @Override
  public boolean onCreate() {
    store = new SQLiteOpenHelper(getContext(), null, null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
          db.execSQL("create table " + table);
        }
        for (String view : VIEWS) {
          db.execSQL("create view " + view);
        }
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
    return true;
  }

  private static String table(Uri uri) {
    List<String> path = uri.getPathSegments();
    return (uri.getAuthority() + (path.isEmpty() ? "" : "_" + path.get(0))).replaceAll("\\W", "_");
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    String table = table(uri);
    List<String> path = uri.getPathSegments();
    String where = null;
    String[] whereArgs = {};
    if (uri.getAuthority().equals("com.android.contacts")) {
      String last = uri.getLastPathSegment();
      if (path.get(0).equals("data") && path.size() > 1) {
        // data/phones, or data/phones/filter/<text>: a name starting with the text or a number
        // holding it
        table = "phones";
        if (path.size() > 3) {
          where = "display_name LIKE ? OR data1 LIKE ?";
          whereArgs = new String[] {last + "%", "%" + last + "%"};
        }
      } else if (path.get(0).equals("phone_lookup")) {
        table = "phone_lookup";
        where = "number = ?";
        whereArgs = new String[] {last};
      } else if (path.get(0).equals("profile")) {
        table = path.size() > 1 ? "profile_data" : "profile";
      } else if (path.get(0).equals("contacts")) {
        // contacts, contacts/filter/<text>, contacts/lookup/<key>/<id>, contacts/<id>/photo
        table = "people";
        if (path.size() > 1 && path.get(1).equals("filter")) {
          where = "display_name LIKE ?";
          whereArgs = new String[] {"%" + last + "%"};
        } else if (path.size() > 1) {
          where = "_id = ?";
          whereArgs = new String[] {path.get(last.equals("photo") ? 1 : path.size() - 1)};
        }
      }
    }
    if (where != null) {
      selection = selection == null ? where : "(" + where + ") AND (" + selection + ")";
      List<String> args = new ArrayList<String>(Arrays.asList(whereArgs));
      if (selectionArgs != null) {
        args.addAll(Arrays.asList(selectionArgs));
      }
      selectionArgs = args.toArray(new String[0]);
    }
    return store.getReadableDatabase().query(table, projection, selection, selectionArgs,
        null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(uri, store.getWritableDatabase().insert(table(uri), null, values));
  }

  /**
   * getType gives null for every URI in this stub, while the platform's SMS, contacts and call-log
   * providers return MIME types for their URIs.
   */
  @Override
  public String getType(Uri uri) {
    return null;
  }

  /**
   * update changes no rows and always returns 0 here, whereas the platform providers update the
   * matching rows and return their count.
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  /**
   * delete likewise removes nothing and returns 0, unlike the platform providers, which delete the
   * matching rows and return how many.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }
}
