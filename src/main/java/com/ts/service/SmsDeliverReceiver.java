/*
 * Joins the parts of a delivered SMS into one body and starts SendReceiveService with the receive
 * action, passing the sender, the joined text and the timestamp as extras.
 */
package com.ts.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives the SMS delivered to the default SMS app and hands each message, its parts joined, to
 * SendReceiveService.
 */
public class SmsDeliverReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
    StringBuilder body = new StringBuilder();
    // Parts are appended in the order the intent holds them, so a three-part message becomes one
    // string.
    for (SmsMessage part : parts) {
      body.append(part.getMessageBody());
    }
    // The sender and the time come from the first part only.
    context.startService(new Intent(SendReceiveService.RECEIVE_SMS_ACTION, null, context, SendReceiveService.class)
        .putExtra("address", parts[0].getOriginatingAddress())
        .putExtra("body", body.toString())
        .putExtra("date", parts[0].getTimestampMillis()));
  }
}
