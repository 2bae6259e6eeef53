package com.meltaria.ztextcore.core.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.StringIds;
import com.ts.data.MessageFlags;
import com.ts.loader.ConversationLoader;
import com.ts.message.AttachmentItem;
import com.ts.message.MessageRow;
import com.ts.message.SendStatus;
import com.ts.message.SlideshowItem;
import com.ts.message.SmsItem;
import com.ts.recipients.RecipientFormatter;
import com.ts.recipients.Recipient;
import com.ts.recipients.Recipients;
import com.ts.service.SendReceiveService;
import com.ts.util.Slideshow;

/**
 * The messages of one thread, oldest first, as ConversationItem rows.
 */
public class ConversationFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

  /** Told the text of a message the user long-pressed. */
  interface ConversationFragmentListener {
    void setComposeText(String text);
  }

  ConversationFragmentListener listener;
  private final Handler handler = new ConversationFragmentHandler(this);
  private Recipients recipients;
  private long threadId = -1;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    listener = (ConversationFragmentListener) getActivity();
    getListView().setStackFromBottom(true);
    setListAdapter(new CursorAdapter(getActivity(), null, 0) {
      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(LayoutIds.conversationItem, parent, false);
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor) {
        bindMessage((ConversationItem) view, cursor);
      }
    });
  }

  /** Shows the thread, e.g. once the first message of a new conversation made it. */
  void reload(Recipients recipients, long threadId) {
    this.recipients = recipients;
    this.threadId = threadId;
    getLoaderManager().restartLoader(0, null, this);
  }

  private void bindMessage(ConversationItem item, Cursor cursor) {
    int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
    int flags = cursor.getInt(cursor.getColumnIndexOrThrow("flags"));
    String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
    Recipient sender = null;
    String status;
    if (type == SendReceiveService.TYPE_RECEIVED) {
      sender = recipients.getPrimaryRecipient();
      for (Recipient recipient : recipients.getRecipientsList()) {
        if (recipient.getNumber().equals(address)) {
          sender = recipient;
        }
      }
      status = RecipientFormatter.formatAddress(sender.getName(), sender.getNumber());
    } else {
      status = getString((flags & MessageFlags.FAILED) != 0 ? StringIds.sendFailedText : StringIds.sentText);
    }
    long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
    SendStatus sendStatus = new SendStatus(status, (flags & MessageFlags.FAILED) == 0);
    boolean mms = !cursor.isNull(cursor.getColumnIndexOrThrow("content_location"))
        || !cursor.isNull(cursor.getColumnIndexOrThrow("pdu"));
    MessageRow record = mms ? mmsRecord(cursor, type, flags, sender, sendStatus, date)
        : new SmsItem(getActivity(), threadId, sendStatus, recipients, sender, date,
            cursor.getLong(cursor.getColumnIndexOrThrow("expires_at")),
            cursor.getLong(cursor.getColumnIndexOrThrow("_id")), date, type);
    item.set(record, cursor.getString(cursor.getColumnIndexOrThrow("body")), handler);
  }

  /**
   * A notified MMS still to be downloaded, or a sent, downloading or downloaded one with its
   * slideshow.
   */
  private MessageRow mmsRecord(Cursor cursor, int type, int flags, Recipient sender, SendStatus status, long date) {
    long messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    long expiresAt = cursor.getLong(cursor.getColumnIndexOrThrow("expires_at"));
    if ((flags & MessageFlags.DOWNLOAD_PENDING) != 0) {
      return new AttachmentItem(getActivity(), threadId, recipients, sender, date, expiresAt, date,
          cursor.getString(cursor.getColumnIndexOrThrow("content_location")).getBytes(),
          cursor.getLong(cursor.getColumnIndexOrThrow("size")), cursor.getLong(cursor.getColumnIndexOrThrow("expiry")),
          type, cursor.getBlob(cursor.getColumnIndexOrThrow("transaction_id")), messageId);
    }
    return new SlideshowItem(getActivity(), threadId, recipients, sender, date, expiresAt, date,
        status, Slideshow.load(messageId, cursor.getBlob(cursor.getColumnIndexOrThrow("pdu"))), 0, messageId);
  }

  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new ConversationLoader(getActivity(), threadId);
  }

  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    ((CursorAdapter) getListAdapter()).swapCursor(cursor);
  }

  public void onLoaderReset(Loader<Cursor> loader) {
    ((CursorAdapter) getListAdapter()).swapCursor(null);
  }
}
