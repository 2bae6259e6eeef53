/*
 * Deletes older rows of the messages table, thread by thread, with one SQL statement.
 */
package com.ts.util;

import android.content.Context;

import com.ts.data.IdentityKeyAccessor;

/**
 * Trims the threads of the message store to a length.
 */
public final class TrimLengthSetter {
  private TrimLengthSetter() {
  }

  /**
   * Deletes each thread's oldest messages beyond the newest {@code length} ones.
   */
  public static void trimAllThreads(Context context, int length) {
    // For each row, the correlated subquery picks its thread's newest length ids by date, with _id
    // breaking ties; any other row is deleted, so length 2 on a five-message thread keeps the
    // latest two.
    IdentityKeyAccessor.getInstance(context).getWritableDatabase().delete("messages",
        "_id NOT IN (SELECT k._id FROM messages k WHERE k.thread_id = messages.thread_id"
        + " ORDER BY k.date DESC, k._id DESC LIMIT ?)", new String[] {String.valueOf(length)});
  }
}
