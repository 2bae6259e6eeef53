/*
 * Parses the pushed "data" extra as an MMS PDU and goes on only for a notification indication.
 * That gives a message row in the sender's thread with an empty body, the time of receipt,
 * TYPE_RECEIVED and DOWNLOAD_PENDING. Its download details are then added with setNotification.
 */
package com.ts.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduParser;
import com.meltaria.ztextcore.core.MmsApp;
import com.ts.data.IdentityKeyAccessor;
import com.ts.data.MessageFlags;

/**
 * Receives the MMS notifications pushed to the default SMS app and keeps each in its sender's
 * thread as a message waiting to be downloaded. Other pushed PDUs are left alone.
 */
public class MmsDeliverReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    GenericPdu pdu = new PduParser(intent.getByteArrayExtra("data"), false).parse();
    if (!(pdu instanceof NotificationInd)) {
      return;
    }
    NotificationInd notification = (NotificationInd) pdu;
    String number = MmsApp.normalizePhoneNumber(notification.getFrom().getString());
    IdentityKeyAccessor store = IdentityKeyAccessor.getInstance(context);
    long messageId = store.insertMessage(store.getThreadId(number), number, "", System.currentTimeMillis(),
        SendReceiveService.TYPE_RECEIVED, MessageFlags.DOWNLOAD_PENDING, 0);
    // The content location bytes become a String in the platform's default charset. These fields
    // are written in a separate update after the insert.
    store.setNotification(messageId, new String(notification.getContentLocation()), notification.getMessageSize(),
        notification.getExpiry(), notification.getTransactionId());
  }
}
