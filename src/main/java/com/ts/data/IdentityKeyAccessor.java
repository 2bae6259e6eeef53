package com.ts.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ts.crypto.MasterSecret;
import com.ts.database.IdentityKeyRecord;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The app's own message store: threads, their SMS and MMS messages, and the identity keys saved
 * from contacts. One instance serves the application.
 */
public final class IdentityKeyAccessor extends SQLiteOpenHelper {

  private static IdentityKeyAccessor instance;

  private final Context context;

  private IdentityKeyAccessor(Context context) {
    super(context, "messages.db", null, 1);
    this.context = context;
  }

  public static synchronized IdentityKeyAccessor getInstance(Context context) {
    Context appContext = context.getApplicationContext();
    if (instance == null || instance.context != appContext) {
      instance = new IdentityKeyAccessor(appContext);
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("create table threads (_id integer primary key autoincrement, recipients text not null unique);");
    db.execSQL("create table messages (_id integer primary key autoincrement, thread_id integer not null, address text, body text, date integer not null, type integer not null, flags integer not null default 0, expires_at integer not null default 0);");
    db.execSQL("create table identities (_id integer primary key autoincrement, recipient text not null unique, key text not null);");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /**
   * Deletes every saved identity key.
   */
  public void clear() {
    getWritableDatabase().delete("identities", null, null);
  }

  public static Identities getIdentities(Context context) {
    return new Identities(getInstance(context));
  }

  /**
   * The saved identity keys: each contact's number and the certificate (PEM) received from it.
   */
  public static final class Identities {
    private final IdentityKeyAccessor store;

    Identities(IdentityKeyAccessor store) {
      this.store = store;
    }

    public Cursor getAll() {
      return store.getReadableDatabase().query("identities", null, null, null, null, null,
          "recipient");
    }

    /**
     * The record at the cursor's position. The master secret is not needed to read it.
     */
    public IdentityKeyRecord readRecord(MasterSecret masterSecret, Cursor cursor) {
      X509Certificate certificate = null;
      try {
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(cursor.getString(cursor.getColumnIndexOrThrow("key"))
                .getBytes(StandardCharsets.US_ASCII)));
      } catch (CertificateException e) {
        // not a certificate: shown without a fingerprint
      }
      return new IdentityKeyRecord(cursor.getString(cursor.getColumnIndexOrThrow("recipient")),
          certificate);
    }
  }

  /**
   * Deletes the secure messages whose expiry time has passed; 0 means never.
   */
  void deleteExpired() {
    getWritableDatabase().delete("messages", "expires_at > 0 AND expires_at <= ?",
        new String[] {String.valueOf(System.currentTimeMillis())});
  }

  /**
   * The flag bits of one message, read from the current store; 0 for an unknown message.
   */
  static synchronized int getFlags(long messageId) {
    Cursor cursor = instance.getReadableDatabase().query("messages", new String[] {"flags"},
        "_id = ?", new String[] {String.valueOf(messageId)}, null, null, null);
    try {
      return cursor.moveToFirst() ? cursor.getInt(0) : 0;
    } finally {
      cursor.close();
    }
  }

  public static Threads getThreads(Context context) {
    return new Threads(getInstance(context));
  }

  /**
   * The thread list: each thread with its latest message as snippet and date, newest first.
   */
  public static final class Threads {
    private final IdentityKeyAccessor store;

    Threads(IdentityKeyAccessor store) {
      this.store = store;
    }

    public Cursor getAll() {
      store.deleteExpired();
      return store.getReadableDatabase().rawQuery(
          "SELECT t._id, t.recipients, m.body AS snippet, m.date AS date,"
          + " (SELECT COUNT(*) FROM messages c WHERE c.thread_id = t._id) AS message_count"
          + " FROM threads t LEFT JOIN messages m ON m._id = (SELECT _id FROM messages"
          + " WHERE thread_id = t._id ORDER BY date DESC, _id DESC LIMIT 1)"
          + " ORDER BY m.date DESC", null);
    }
  }
}
