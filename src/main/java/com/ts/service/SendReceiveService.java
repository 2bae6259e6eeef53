package com.ts.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.meltaria.ztextcore.core.DrawableIds;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.StringIds;
import com.meltaria.ztextcore.core.ui.ConversationActivity;
import com.meltaria.ztextcore.core.ui.MessageType;
import com.ts.data.IdentityKeyAccessor;
import com.ts.data.MessageFlags;

import java.util.ArrayList;

/**
 * Sends SMS through the device's SmsManager, records their sent results, and stores received
 * messages in their threads with a notification.
 */
public class SendReceiveService extends Service {
  public static final String SEND_SMS_ACTION = "com.ts.service.SEND_SMS";
  public static final String SENT_SMS_ACTION = "com.ts.service.SENT_SMS";
  public static final String RECEIVE_SMS_ACTION = "com.ts.service.RECEIVE_SMS";

  /** Stored SMS types. */
  public static final int TYPE_RECEIVED = 1;
  public static final int TYPE_SENT = 32;
  public static final int TYPE_SEND_FAILED = 64;

  private static final String CHANNEL = "messages";

  /**
   * Sends the text to the address for the stored message; its sent result comes back to this
   * service.
   */
  public static void send(Context context, long messageId, String address, String text) {
    context.startService(new Intent(SEND_SMS_ACTION, null, context, SendReceiveService.class)
        .putExtra("message_id", messageId).putExtra("address", address).putExtra("body", text));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    long messageId = intent.getLongExtra("message_id", -1);
    if (SEND_SMS_ACTION.equals(action)) {
      sendSms(messageId, intent.getStringExtra("address"), intent.getStringExtra("body"));
    } else if (SENT_SMS_ACTION.equals(action)) {
      if (intent.getIntExtra("result", 0) != android.app.Activity.RESULT_OK) {
        IdentityKeyAccessor.getInstance(this).updateMessage(messageId, TYPE_SEND_FAILED, MessageFlags.FAILED, 0);
      }
    } else if (RECEIVE_SMS_ACTION.equals(action)) {
      receiveSms(intent.getStringExtra("address"), intent.getStringExtra("body"),
          intent.getLongExtra("date", System.currentTimeMillis()));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  private void sendSms(long messageId, String address, String body) {
    SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
    ArrayList<String> parts = smsManager.divideMessage(body);
    PendingIntent sent = PendingIntent.getBroadcast(this, (int) messageId,
        new Intent(SENT_SMS_ACTION, null, this, SmsSentReceiver.class).putExtra("message_id", messageId),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
    for (int i = 0; i < parts.size(); i++) {
      sentIntents.add(sent);
    }
    smsManager.sendMultipartTextMessage(address, null, parts, sentIntents, null);
  }

  /**
   * A key message is kept locked until the user saves the key; an encrypted one is protected.
   */
  private void receiveSms(String address, String body, long date) {
    String number = MmsApp.normalizePhoneNumber(address);
    IdentityKeyAccessor store = IdentityKeyAccessor.getInstance(this);
    long threadId = store.getThreadId(number);
    MessageType type = MessageType.of(body);
    int flags = type == MessageType.PUBLIC_KEY ? MessageFlags.LOCKED
        : type == MessageType.ENCRYPTED_MESSAGE ? MessageFlags.PROTECTED : 0;
    long messageId = store.insertMessage(threadId, number, body, date, TYPE_RECEIVED, flags, 0);

    NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    notifications.createNotificationChannel(new NotificationChannel(CHANNEL,
        getString(StringIds.notificationChannelName), NotificationManager.IMPORTANCE_DEFAULT));
    Intent open = new Intent(this, ConversationActivity.class).putExtra("thread_id", threadId);
    Notification notification = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(DrawableIds.ICON_LAUNCHER)
        .setContentTitle(number)
        .setContentText(type == MessageType.PUBLIC_KEY ? getString(StringIds.keyReceivedText)
            : type == MessageType.ENCRYPTED_MESSAGE ? getString(StringIds.encryptedMessageText) : body)
        .setContentIntent(PendingIntent.getActivity(this, (int) threadId, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
        .setAutoCancel(true)
        .build();
    notifications.notify((int) threadId, notification);
    store.updateMessage(messageId, 0, MessageFlags.NOTIFIED, 0);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
