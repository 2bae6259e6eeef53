/*
 * Holds an ImportState that onStartCommand moves from idle to importing, and starts a TaskRunner
 * with this service as the callback. onThreadProcess copies every inbox and sent SMS, oldest
 * first, inside one transaction on the app's database, reporting percent progress through
 * setState. onThreadPostExecute records PREF_IMPORTED on success, reports complete and stops the
 * service. Each setState replaces the snapshot and, if a handler is set, posts it there.
 */
package com.ts.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.tasks.ResultCode;
import com.meltaria.ztextcore.core.tasks.TaskCallback;
import com.meltaria.ztextcore.core.tasks.TaskResult;
import com.meltaria.ztextcore.core.tasks.TaskRunner;
import com.ts.data.IdentityKeyAccessor;
import com.ts.mms.ThreadCache;

/**
 * Imports the device's SMS into the app's message store: one thread per address, received
 * messages as type 1 and sent ones as type 32. Starting the service starts the import; a bound
 * screen follows it through a handler, whose messages carry the state as what and the progress
 * (percent) as obj.
 */
public class ApplicationMigrationService extends Service implements TaskCallback {
  public static final int STATE_IDLE = 0;
  public static final int STATE_IMPORTING = 1;
  public static final int STATE_COMPLETE = 2;

  /** Set once the import is done or skipped, so that the question isn't asked again. */
  public static final String PREF_IMPORTED = "pref_sms_imported";

  private final IBinder binder = new ApplicationMigrationBinder();

  /**
   * Replaced whole and never changed in place, so getState always returns a state and progress
   * that belong together.
   */
  private ImportState state = new ImportState(STATE_IDLE, 0);

  private Handler importStateHandler;

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Only an idle service starts an import. A start while importing or after completion does
    // nothing in this instance.
    if (getState().state == STATE_IDLE) {
      setState(STATE_IMPORTING, 0);
      new TaskRunner().start(this);
    }
    return START_NOT_STICKY;
  }

  public synchronized void setImportStateHandler(Handler handler) {
    importStateHandler = handler;
  }

  public synchronized ImportState getState() {
    return state;
  }

  private synchronized void setState(int newState, int progress) {
    state = new ImportState(newState, progress);
    // Without a handler, the state is only kept for getState.
    if (importStateHandler != null) {
      importStateHandler.obtainMessage(newState, progress).sendToTarget();
    }
  }

  /**
   * Copies the device's received and sent messages, all or none.
   */
  public TaskResult onThreadProcess() {
    IdentityKeyAccessor store = IdentityKeyAccessor.getInstance(this);
    SQLiteDatabase db = store.getWritableDatabase();
    // Reads only inbox and sent messages, ordered by date, so threads and messages are inserted
    // oldest first.
    Cursor sms = getContentResolver().query(Telephony.Sms.CONTENT_URI,
        new String[] {"address", "body", "date", "type"}, "type = ? OR type = ?",
        new String[] {String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX),
            String.valueOf(Telephony.Sms.MESSAGE_TYPE_SENT)}, "date");
    // getThreadId and insertMessage use the same writable database, so new thread rows are part of
    // this transaction too.
    db.beginTransaction();
    try {
      while (sms.moveToNext()) {
        // Gives one thread per normalized address, keyed by that single number.
        String number = MmsApp.normalizePhoneNumber(sms.getString(0));
        // Flags 0 and expiresAt 0 leave imported messages without READ and never expiring.
        store.insertMessage(store.getThreadId(number), number, sms.getString(1), sms.getLong(2),
            sms.getInt(3) == Telephony.Sms.MESSAGE_TYPE_SENT ? SendReceiveService.TYPE_SENT
                : SendReceiveService.TYPE_RECEIVED, 0, 0);
        // The position is zero-based and integer division rounds down. With 3 rows this reports
        // 33, 66, then 100. With no rows the loop never runs, so there is no division by zero.
        setState(STATE_IMPORTING, (sms.getPosition() + 1) * 100 / sms.getCount());
      }
      // Without this call, endTransaction rolls everything back, thread rows included.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      sms.close();
      // Thread ids of an import that was undone are not in the store.
      ThreadCache.clear();
    }
    return new TaskResult(ResultCode.resultOk);
  }

  /**
   * A failed import is not marked done, so the question comes again at the next start.
   */
  public void onThreadPostExecute(TaskResult result) {
    // The preference is set only on success; complete is reported and the service stops either
    // way.
    if (result.getResultCode() == ResultCode.resultOk) {
      PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_IMPORTED, true).commit();
    }
    setState(STATE_COMPLETE, 100);
    stopSelf();
  }

  public void onThreadProgressUpdate(String progress) {
  }

  /** The import's state and its progress in percent. */
  public static final class ImportState {
    public final int state;
    public final int progress;

    ImportState(int state, int progress) {
      this.state = state;
      this.progress = progress;
    }
  }

  /** The binder of a screen bound in this process. */
  public final class ApplicationMigrationBinder extends Binder {
    public ApplicationMigrationService getService() {
      return ApplicationMigrationService.this;
    }
  }
}
