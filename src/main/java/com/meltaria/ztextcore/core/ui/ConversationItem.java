package com.meltaria.ztextcore.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltaria.ztextcore.core.StringIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.meltaria.ztextcore.core.db.ContactStore;
import com.meltaria.ztextcore.core.db.DatabaseManager;
import com.meltaria.ztextcore.core.db.SecureMessageStore;
import com.meltaria.ztextcore.core.entities.SignedMessageItem;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;
import com.ts.common.SessionCache;
import com.ts.contacts.ContactPhotos;
import com.ts.contacts.IdentityResolver;
import com.ts.data.IdentityKeyAccessor;
import com.ts.data.MessageFlags;
import com.ts.message.AttachmentItem;
import com.ts.message.MessageRow;
import com.ts.message.SlideshowItem;
import com.ts.recipients.Recipient;
import com.ts.util.LruMap;

import crypto.store.KeyStoreConfig;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

/**
 * A message row of a conversation. Decrypted texts of encrypted messages are kept by message in a
 * cache that the whole process shares.
 */
public class ConversationItem extends LinearLayout {

  private static final Map decryptedMessageItemCache = Collections.synchronizedMap(new LruMap(64));

  final Context context;
  final Object lock = new Object();
  MessageRow messageRecord;
  View mmsDownloadButton;
  View mmsDownloadingLabel;
  private String body;
  private Handler handler;

  public ConversationItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public static void clearDecryptedMessageItemCache() {
    decryptedMessageItemCache.clear();
  }

  /**
   * Shows the message; a long press hands its text to the handler.
   */
  void set(MessageRow messageRecord, String body, Handler handler) {
    this.messageRecord = messageRecord;
    this.body = body;
    this.handler = handler;
    Recipient sender = messageRecord.getSender();
    ((ImageView) findViewById(ViewIds.messagePhoto)).setImageBitmap(ContactPhotos.getPhoto(context,
        sender == null ? IdentityResolver.create(context).getUri() : sender.getContactUri()));
    ((TextView) findViewById(ViewIds.messageBody)).setText(getDisplayText());
    ((TextView) findViewById(ViewIds.messageStatus)).setText(
        messageRecord.getSummary() + "  " + DateUtils.formatDateTime(context, messageRecord.getTimestamp(),
            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
    setOnClickListener(new KeyExchangeClickListener(this));
    setMmsAttributes();
    setOnLongClickListener(new OnLongClickListener() {
      public boolean onLongClick(View v) {
        ConversationItem.this.handler.obtainMessage(0, getDisplayText()).sendToTarget();
        return true;
      }
    });
  }

  /**
   * A notified MMS shows its size and expiry with the download button; a slideshow shows its
   * image, which a tap opens full screen.
   */
  private void setMmsAttributes() {
    mmsDownloadButton = findViewById(ViewIds.mmsDownloadButton);
    mmsDownloadingLabel = findViewById(ViewIds.mmsDownloadingLabel);
    mmsDownloadButton.setVisibility(messageRecord instanceof AttachmentItem ? VISIBLE : GONE);
    mmsDownloadingLabel.setVisibility(GONE);
    mmsDownloadButton.setOnClickListener(new MmsDownloadClickListener(this));
    if (messageRecord instanceof AttachmentItem) {
      AttachmentItem notification = (AttachmentItem) messageRecord;
      ((TextView) findViewById(ViewIds.messageBody)).setText(context.getString(StringIds.mmsNotificationText,
          notification.getSizeKb(), DateUtils.formatDateTime(context, notification.getExpiryMs(),
              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)));
    }
    Bitmap bitmap = messageRecord instanceof SlideshowItem
        ? ((SlideshowItem) messageRecord).getSlideshow().getImage() : null;
    ImageView image = (ImageView) findViewById(ViewIds.mmsImage);
    image.setImageBitmap(bitmap);
    image.setVisibility(bitmap == null ? GONE : VISIBLE);
    image.setOnClickListener(new ImageClickListener(this, bitmap));
  }

  private String getDisplayText() {
    switch (MessageType.of(body)) {
      case PUBLIC_KEY:
        return context.getString(messageRecord.isLocked() ? StringIds.keyReceivedText
            : messageRecord.isPrivate() ? StringIds.keySentText : StringIds.keySavedText);
      case ENCRYPTED_MESSAGE:
        Long id = messageRecord.getMessageId();
        String text = (String) decryptedMessageItemCache.get(id);
        if (text == null) {
          text = SecureMessageStore.decryptMessage(body, context);
          if (text == null) {
            return context.getString(StringIds.decryptFailedText);
          }
          decryptedMessageItemCache.put(id, text);
        }
        return text;
      default:
        return body;
    }
  }

  /**
   * Saves the received key under the sender's number, records it, and unlocks the message.
   */
  final void handleKeyExchangeClicked() {
    Recipient sender = messageRecord.getSender();
    String number = sender.getNumber();
    try {
      X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(body.getBytes("ISO-8859-1")));
      KeyStoreManager.storeCertificate(cert, number, new KeyStoreConfig(), context, true);
    } catch (Exception e) {
      return;
    }
    synchronized (DatabaseManager.lock) {
      DatabaseManager dbManager = new DatabaseManager().open(context);
      ContactStore.saveContact(dbManager, sender.getName(), number, false, true, false);
      SignedMessageItem item = new SignedMessageItem();
      item.setMsgId(messageRecord.getMessageId());
      item.setBoxId(1);
      item.setMessageDate(messageRecord.getTimestamp());
      item.setAddress(number);
      item.setMessageHash(SecureMessageStore.hashMessage(body));
      item.setCoreMessage(body);
      SecureMessageStore.storeMessage(dbManager, item);
      dbManager.close();
    }
    IdentityKeyAccessor store = IdentityKeyAccessor.getInstance(context);
    store.saveIdentity(number, body);
    store.updateMessage(messageRecord.getMessageId(), 0, MessageFlags.READ, MessageFlags.LOCKED);
    SessionCache.put(number, Boolean.TRUE);
    set(messageRecord, body, handler);
  }
}
