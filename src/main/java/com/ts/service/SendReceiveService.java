/*
 * One started service handles every send, send result, receipt and download as an intent action in
 * onStartCommand, then calls stopSelf for that start. Sends go through the SmsManager of the
 * default subscription, with a PendingIntent broadcast to SmsSentReceiver that carries message_id
 * and the SENT or DOWNLOADED action. MMS PDUs travel as files named by message id in the cache
 * dir, served by MmsFileProvider. A failed send sets TYPE_SEND_FAILED and FAILED. A download moves
 * from DOWNLOAD_PENDING to DOWNLOADING, then either clears or ends in DOWNLOAD_FAILED.
 */
package com.ts.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.RetrieveConf;
import com.meltaria.ztextcore.core.ConstantsLoader;
import com.meltaria.ztextcore.core.DrawableIds;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.StringIds;
import com.meltaria.ztextcore.core.ui.ConversationActivity;
import com.meltaria.ztextcore.core.ui.MessageType;
import com.ts.data.IdentityKeyAccessor;
import com.ts.data.MessageFlags;
import com.ts.mms.MmsFileProvider;
import com.ts.mms.PduCache;
import com.ts.util.Slideshow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Sends SMS through the device's SmsManager, records their sent results, and stores received
 * messages in their threads with a notification.
 */
public class SendReceiveService extends Service {
  public static final String SEND_SMS_ACTION = "com.ts.service.SEND_SMS";
  public static final String SENT_SMS_ACTION = "com.ts.service.SENT_SMS";
  public static final String RECEIVE_SMS_ACTION = "com.ts.service.RECEIVE_SMS";
  public static final String SEND_MMS_ACTION = "com.ts.service.SEND_MMS";
  public static final String DOWNLOAD_MMS_ACTION = "com.ts.service.SendReceiveService.DOWNLOAD_MMS_ACTION";
  public static final String DOWNLOADED_MMS_ACTION = "com.ts.service.DOWNLOADED_MMS";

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
    // Only starts the service; the text is sent later, in onStartCommand.
    context.startService(new Intent(SEND_SMS_ACTION, null, context, SendReceiveService.class)
        .putExtra("message_id", messageId).putExtra("address", address).putExtra("body", text));
  }

  /**
   * Sends the stored MMS (its send request PDU); its sent result comes back to this service as an
   * SMS's does.
   */
  public static void sendMms(Context context, long messageId) {
    context.startService(new Intent(SEND_MMS_ACTION, null, context, SendReceiveService.class)
        .putExtra("message_id", messageId));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    // Becomes -1 when the intent carries no id.
    long messageId = intent.getLongExtra("message_id", -1);
    if (SEND_SMS_ACTION.equals(action)) {
      sendSms(messageId, intent.getStringExtra("address"), intent.getStringExtra("body"));
    } else if (SENT_SMS_ACTION.equals(action)) {
      // Success changes nothing. Any other result code, the default 0 included, sets the type to
      // TYPE_SEND_FAILED and the FAILED bit. Each part of a multipart SMS fires the same
      // broadcast, so one failing part is enough.
      if (intent.getIntExtra("result", 0) != android.app.Activity.RESULT_OK) {
        IdentityKeyAccessor.getInstance(this).updateMessage(messageId, TYPE_SEND_FAILED, MessageFlags.FAILED, 0);
      }
    } else if (RECEIVE_SMS_ACTION.equals(action)) {
      receiveSms(intent.getStringExtra("address"), intent.getStringExtra("body"),
          intent.getLongExtra("date", System.currentTimeMillis()));
    } else if (SEND_MMS_ACTION.equals(action)) {
      sendMms(messageId);
    } else if (DOWNLOAD_MMS_ACTION.equals(action)) {
      downloadMms(messageId, intent.getStringExtra("content_location"));
    } else if (DOWNLOADED_MMS_ACTION.equals(action)) {
      downloadedMms(messageId, intent.getIntExtra("result", 0));
    }
    // stopSelf(startId) stops the service only if no later start has arrived.
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  /** The SMS manager of the device's default subscription. */
  private static SmsManager smsManager() {
    return SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
  }

  /** The broadcast that brings a send's or download's result back to this service. */
  private PendingIntent resultIntent(String action, long messageId) {
    // The message id, cast to int, is the request code. Each message therefore gets its own
    // PendingIntent, and FLAG_UPDATE_CURRENT only refreshes that message's extras.
    return PendingIntent.getBroadcast(this, (int) messageId,
        new Intent(action, null, this, SmsSentReceiver.class).putExtra("message_id", messageId),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private void sendSms(long messageId, String address, String body) {
    SmsManager smsManager = smsManager();
    // divideMessage splits the body into parts that each fit one SMS. Every part uses the same
    // PendingIntent, and no delivery report is requested.
    ArrayList<String> parts = smsManager.divideMessage(body);
    PendingIntent sent = resultIntent(SENT_SMS_ACTION, messageId);
    ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
    for (int i = 0; i < parts.size(); i++) {
      sentIntents.add(sent);
    }
    smsManager.sendMultipartTextMessage(address, null, parts, sentIntents, null);
  }

  /** The PDU file of a message's MMS on its way, which MmsFileProvider serves by name. */
  private File pduFile(long messageId) {
    // The name is built the same way for sending and downloading, so the file is found again by id
    // when its result arrives.
    return new File(getCacheDir(), messageId + ".pdu");
  }

  /** Gives the device's MMS service this app's user agent. */
  private static Bundle mmsConfig() {
    Bundle config = new Bundle();
    config.putString(SmsManager.MMS_CONFIG_USER_AGENT, ConstantsLoader.getConstants().getUserAgent());
    return config;
  }

  private void sendMms(long messageId) {
    // Writes the stored PDU to the file MmsFileProvider will serve. A write error marks the
    // message failed, and nothing is sent.
    try (OutputStream out = new FileOutputStream(pduFile(messageId))) {
      out.write(IdentityKeyAccessor.getInstance(this).getPdu(messageId));
    } catch (IOException e) {
      IdentityKeyAccessor.getInstance(this).updateMessage(messageId, TYPE_SEND_FAILED, MessageFlags.FAILED, 0);
      return;
    }
    // The result comes back under SENT_SMS_ACTION and is handled like an SMS send result.
    smsManager().sendMultimediaMessage(this, MmsFileProvider.getUri(pduFile(messageId).getName()), null,
        mmsConfig(), resultIntent(SENT_SMS_ACTION, messageId));
  }

  /**
   * Asks the device's MMS service for the notified message; it writes what it retrieves into the
   * message's PDU file.
   */
  private void downloadMms(long messageId, String contentLocation) {
    // First moves the flags from DOWNLOAD_PENDING to DOWNLOADING, so 128 becomes (128|256)&~128 =
    // 256. Type 0 leaves the stored type as it is.
    IdentityKeyAccessor.getInstance(this).updateMessage(messageId, 0, MessageFlags.DOWNLOADING,
        MessageFlags.DOWNLOAD_PENDING);
    smsManager().downloadMultimediaMessage(this, contentLocation,
        MmsFileProvider.getUri(pduFile(messageId).getName()), mmsConfig(), resultIntent(DOWNLOADED_MMS_ACTION, messageId));
  }

  /**
   * Keeps the retrieved message's PDU, and its text as the body, with the message; a failed or
   * unreadable download marks it failed.
   */
  private void downloadedMms(long messageId, int result) {
    IdentityKeyAccessor store = IdentityKeyAccessor.getInstance(this);
    byte[] pdu = null;
    try {
      // Only a RESULT_OK download is read. Any other result, or a read error, leaves pdu null.
      pdu = result == android.app.Activity.RESULT_OK ? Files.readAllBytes(pduFile(messageId).toPath()) : null;
    } catch (IOException e) {
      // Nothing was written: marked failed below.
    }
    // The file is deleted whatever the outcome, once it has been read.
    pduFile(messageId).delete();
    GenericPdu retrieved = pdu == null ? null : new PduParser(pdu, false).parse();
    // A failed read, or a PDU that is not a retrieve confirmation, swaps DOWNLOADING for
    // DOWNLOAD_FAILED, so 256 becomes 512.
    if (!(retrieved instanceof RetrieveConf)) {
      store.updateMessage(messageId, 0, MessageFlags.DOWNLOAD_FAILED, MessageFlags.DOWNLOADING);
      return;
    }
    // Keyed by the boxed message id, since PduCache holds PDUs by message.
    PduCache.put(messageId, retrieved);
    // Slideshow turns the body parts into text, which is kept as the message body beside the raw
    // PDU.
    store.setPdu(messageId, new Slideshow(((RetrieveConf) retrieved).getBody()).getText(), pdu);
    // Clearing DOWNLOADING leaves no download bit set.
    store.updateMessage(messageId, 0, 0, MessageFlags.DOWNLOADING);
  }

  /**
   * A key message is kept locked until the user saves the key; an encrypted one is protected.
   */
  private void receiveSms(String address, String body, long date) {
    String number = MmsApp.normalizePhoneNumber(address);
    IdentityKeyAccessor store = IdentityKeyAccessor.getInstance(this);
    long threadId = store.getThreadId(number);
    // The kind of body decides the flags. A key gets LOCKED, so markThreadRead leaves it unread.
    // An encrypted message gets PROTECTED, and plain text gets 0.
    MessageType type = MessageType.of(body);
    int flags = type == MessageType.PUBLIC_KEY ? MessageFlags.LOCKED
        : type == MessageType.ENCRYPTED_MESSAGE ? MessageFlags.PROTECTED : 0;
    long messageId = store.insertMessage(threadId, number, body, date, TYPE_RECEIVED, flags, 0);

    NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Creating a channel that already exists does not create a second one, so this safely runs for
    // every message.
    notifications.createNotificationChannel(new NotificationChannel(CHANNEL,
        getString(StringIds.notificationChannelName), NotificationManager.IMPORTANCE_DEFAULT));
    // The thread id is both the request code and the notification id. Each thread therefore keeps
    // one notification and one open intent, and a newer message replaces the older notification.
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
    // NOTIFIED is set only after notify returns, in a separate update.
    store.updateMessage(messageId, 0, MessageFlags.NOTIFIED, 0);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
