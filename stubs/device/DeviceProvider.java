/*
 * Stand-in for the device's own content providers, which Robolectric lacks (here the SMS store,
 * content://sms): an in-memory SQLite table per authority and first path segment ("sms", or e.g.
 * "com_android_contacts_data"), with the columns the app's code uses and no canned rows. The start
 * and the tests register it, e.g. Robolectric.setupContentProvider(DeviceProvider.class, "sms").
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

public class DeviceProvider extends ContentProvider {
  private static final String[] TABLES = {
      "sms (_id integer primary key autoincrement, address text, body text, date integer, type integer)",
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
    return store.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
        null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(uri, store.getWritableDatabase().insert(table(uri), null, values));
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }
}
