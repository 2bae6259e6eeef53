/*
 * Keeps one SQLite database, messages.db at version 1, with three tables: threads keyed by a
 * unique recipients string, messages pointing at a thread, and identity certificates keyed by
 * number. getInstance hands out one helper per application context, and it clears ThreadCache and
 * PduCache when it builds a new one, because both hold ids from this database. The nested
 * Identities, Conversations and Threads views wrap that helper for screens and loaders, and the
 * listing queries delete expired messages first. ContactRows reads the platform contacts provider
 * instead. Message flags are bit fields, changed in SQL with set and clear masks.
 */
package com.ts.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract.Contacts;

import com.ts.contacts.ListCursor;
import com.ts.crypto.MasterSecret;
import com.ts.database.IdentityKeyRecord;
import com.ts.mms.PduCache;
import com.ts.mms.ThreadCache;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's own message store: threads, their SMS and MMS messages, and the identity keys saved
 * from contacts. One instance serves the application.
 */
public final class IdentityKeyAccessor extends SQLiteOpenHelper {

  /**
   * The helper returned by getInstance, and also the one the static getFlags reads through.
   */
  private static IdentityKeyAccessor instance;

  private final Context context;

  private IdentityKeyAccessor(Context context) {
    super(context, "messages.db", null, 1);
    this.context = context;
  }

  public static synchronized IdentityKeyAccessor getInstance(Context context) {
    Context appContext = context.getApplicationContext();
    // Synchronized, so two callers never build two helpers at once. A different application
    // context replaces the helper.
    if (instance == null || instance.context != appContext) {
      // Thread ids cached for an earlier store are not this store's.
      ThreadCache.clear();
      // Nor are the PDUs cached by message id.
      PduCache.clear();
      instance = new IdentityKeyAccessor(appContext);
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // recipients is unique, which lets getThreadId find an existing thread after an ignored
    // insert.
    db.execSQL("create table threads (_id integer primary key autoincrement, recipients text not null unique, exempt integer not null default 0);");
    // expires_at 0 means the message never expires, and flags holds MessageFlags bits.
    // content_location, size, expiry and transaction_id come from an MMS notification, and pdu
    // holds the whole MMS.
    db.execSQL("create table messages (_id integer primary key autoincrement, thread_id integer not null, address text, body text, date integer not null, type integer not null, flags integer not null default 0, expires_at integer not null default 0, content_location text, size integer not null default 0, expiry integer not null default 0, transaction_id blob, pdu blob);");
    // recipient is unique, so the replace in saveIdentity keeps one key per number.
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
      // Returns every column, sorted by number; the caller closes the cursor.
      return store.getReadableDatabase().query("identities", null, null, null, null, null,
          "recipient");
    }

    /**
     * The record at the cursor's position. The master secret is not needed to read it.
     */
    public IdentityKeyRecord readRecord(MasterSecret masterSecret, Cursor cursor) {
      X509Certificate certificate = null;
      try {
        // CertificateFactory accepts PEM text, so the stored key is turned back into bytes as
        // ASCII. A row that does not parse gives a record with a null certificate.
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
    // Times are compared in milliseconds. With now at 1000, a row expiring at 900 is deleted,
    // while rows at 1100 or 0 stay.
    getWritableDatabase().delete("messages", "expires_at > 0 AND expires_at <= ?",
        new String[] {String.valueOf(System.currentTimeMillis())});
  }

  /**
   * The flag bits of one message, read from the current store; 0 for an unknown message.
   */
  static synchronized int getFlags(long messageId) {
    // Reads through the static instance, so getInstance must already have run in this process.
    Cursor cursor = instance.getReadableDatabase().query("messages", new String[] {"flags"},
        "_id = ?", new String[] {String.valueOf(messageId)}, null, null, null);
    try {
      return cursor.moveToFirst() ? cursor.getInt(0) : 0;
    } finally {
      cursor.close();
    }
  }

  /**
   * The thread of these recipients (numbers joined by spaces), made on first use.
   */
  public long getThreadId(String recipients) {
    // A cached id is returned without reading the database. The cache is emptied whenever a new
    // helper is built and whenever an SMS import ends.
    Long cached = (Long) ThreadCache.get(recipients);
    if (cached != null) {
      return cached;
    }
    ContentValues values = new ContentValues();
    values.put("recipients", recipients);
    // CONFLICT_IGNORE makes this do nothing for a known recipients string, so the select below
    // finds the row either way, old or new.
    getWritableDatabase().insertWithOnConflict("threads", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    long threadId = DatabaseUtils.longForQuery(getReadableDatabase(),
        "SELECT _id FROM threads WHERE recipients = ?", new String[] {recipients});
    ThreadCache.put(recipients, threadId);
    return threadId;
  }

  public String getRecipients(long threadId) {
    // stringForQuery throws SQLiteDoneException when no thread has this id, and the longForQuery
    // in isExempt does the same.
    return DatabaseUtils.stringForQuery(getReadableDatabase(),
        "SELECT recipients FROM threads WHERE _id = ?", new String[] {String.valueOf(threadId)});
  }

  public boolean isExempt(long threadId) {
    // Any nonzero value counts as exempt. setExempt writes 1, and no method here sets it back.
    return DatabaseUtils.longForQuery(getReadableDatabase(),
        "SELECT exempt FROM threads WHERE _id = ?", new String[] {String.valueOf(threadId)}) != 0;
  }

  public void setExempt(long threadId) {
    ContentValues values = new ContentValues();
    values.put("exempt", 1);
    getWritableDatabase().update("threads", values, "_id = ?", new String[] {String.valueOf(threadId)});
  }

  public long insertMessage(long threadId, String address, String body, long date, int type,
      int flags, long expiresAt) {
    ContentValues values = new ContentValues();
    values.put("thread_id", threadId);
    values.put("address", address);
    values.put("body", body);
    values.put("date", date);
    values.put("type", type);
    values.put("flags", flags);
    values.put("expires_at", expiresAt);
    // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
    return getWritableDatabase().insert("messages", null, values);
  }

  /**
   * Keeps a sent or downloaded MMS's PDU with its message, and its text as the body.
   */
  public void setPdu(long messageId, String body, byte[] pdu) {
    ContentValues values = new ContentValues();
    values.put("body", body);
    // Replaces both columns of the row; an unknown id updates nothing.
    values.put("pdu", pdu);
    getWritableDatabase().update("messages", values, "_id = ?", new String[] {String.valueOf(messageId)});
  }

  public byte[] getPdu(long messageId) {
    Cursor cursor = getReadableDatabase().query("messages", new String[] {"pdu"}, "_id = ?",
        new String[] {String.valueOf(messageId)}, null, null, null);
    try {
      // Returns null both for an unknown id and for a message with no stored PDU.
      return cursor.moveToFirst() ? cursor.getBlob(0) : null;
    } finally {
      cursor.close();
    }
  }

  /**
   * Keeps where a notified MMS can be downloaded, its size in bytes, its expiry in seconds since
   * 1970 and its transaction id.
   */
  public void setNotification(long messageId, String contentLocation, long size, long expiry,
      byte[] transactionId) {
    // Filled in by MmsDeliverReceiver right after the message row is inserted.
    ContentValues values = new ContentValues();
    values.put("content_location", contentLocation);
    values.put("size", size);
    values.put("expiry", expiry);
    values.put("transaction_id", transactionId);
    getWritableDatabase().update("messages", values, "_id = ?", new String[] {String.valueOf(messageId)});
  }

  /**
   * Sets the flags in set and clears those in clear; a type other than 0 replaces the stored one.
   */
  public void updateMessage(long messageId, int type, int set, int clear) {
    // Clear wins over set for a bit in both masks. For example, flags 3 with set 8 and clear 1
    // gives (3|8)&~1 = 10. type is bound twice because the CASE reads it once to test and once to
    // store.
    getWritableDatabase().execSQL("UPDATE messages SET flags = (flags | ?) & ~?,"
        + " type = CASE WHEN ? = 0 THEN type ELSE ? END WHERE _id = ?",
        new Object[] {set, clear, type, type, messageId});
  }

  /**
   * Marks the thread's messages read, but a received key stays unread until it is saved.
   */
  public void markThreadRead(long threadId) {
    // SQLite binds & before =, so the test is (flags & LOCKED) = 0. A LOCKED message keeps READ
    // unset until some later update.
    getWritableDatabase().execSQL("UPDATE messages SET flags = flags | ? WHERE thread_id = ?"
        + " AND flags & ? = 0", new Object[] {MessageFlags.READ, threadId, MessageFlags.LOCKED});
  }

  /**
   * Keeps the contact's certificate, as received, under the contact's number.
   */
  public void saveIdentity(String recipient, String keyPem) {
    ContentValues values = new ContentValues();
    values.put("recipient", recipient);
    values.put("key", keyPem);
    // REPLACE deletes the old row for the same number and inserts a new one, so the row gets a new
    // _id.
    getWritableDatabase().insertWithOnConflict("identities", null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  public static Conversations getConversations(Context context) {
    return new Conversations(getInstance(context));
  }

  /**
   * The messages of one thread, oldest first.
   */
  public static final class Conversations {
    private final IdentityKeyAccessor store;

    Conversations(IdentityKeyAccessor store) {
      this.store = store;
    }

    public Cursor getConversation(long threadId) {
      // Expired messages are deleted before the read, so the cursor never lists them.
      store.deleteExpired();
      // Ties on date are broken by id, so messages stored in the same millisecond keep their
      // insert order.
      return store.getReadableDatabase().query("messages", null, "thread_id = ?",
          new String[] {String.valueOf(threadId)}, null, null, "date ASC, _id ASC");
    }
  }

  public static ContactRows getContacts(Context context) {
    // Contacts come from the platform provider, not from this database, so no helper is built.
    return new ContactRows(context.getApplicationContext());
  }

  /**
   * The device's contacts, by name, as the contact picker lists them.
   */
  public static final class ContactRows {
    private static final String[] COLUMNS = {Contacts._ID, Contacts.DISPLAY_NAME};
    private final Context context;

    ContactRows(Context context) {
      this.context = context;
    }

    public Cursor getAll() {
      // ContentResolver.query may return null; filter allows for that.
      return context.getContentResolver().query(Contacts.CONTENT_URI, COLUMNS, null, null, Contacts.DISPLAY_NAME);
    }

    /** The contacts of these ids, in the order of getAll. */
    public Cursor filter(List ids) {
      // Builds rows of [id, name] to match COLUMNS for ListCursor. Ids are compared as boxed Long,
      // so the list must hold Long values to match.
      ArrayList rows = new ArrayList();
      Cursor all = getAll();
      // A null cursor gives an empty result.
      while (all != null && all.moveToNext()) {
        if (ids.contains(all.getLong(0))) {
          ArrayList row = new ArrayList();
          row.add(all.getLong(0));
          row.add(all.getString(1));
          rows.add(row);
        }
      }
      if (all != null) {
        all.close();
      }
      return new ListCursor(COLUMNS, rows);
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
      // Expired messages are deleted first, so a snippet never comes from one.
      store.deleteExpired();
      // Each thread joins only its latest message, by date and then by id. A thread with no
      // messages gets a null snippet and date, and since SQLite sorts nulls lowest it comes last
      // in this descending order. message_count counts all of the thread's messages.
      return store.getReadableDatabase().rawQuery(
          "SELECT t._id, t.recipients, m.body AS snippet, m.date AS date,"
          + " (SELECT COUNT(*) FROM messages c WHERE c.thread_id = t._id) AS message_count"
          + " FROM threads t LEFT JOIN messages m ON m._id = (SELECT _id FROM messages"
          + " WHERE thread_id = t._id ORDER BY date DESC, _id DESC LIMIT 1)"
          + " ORDER BY m.date DESC", null);
    }
  }
}
