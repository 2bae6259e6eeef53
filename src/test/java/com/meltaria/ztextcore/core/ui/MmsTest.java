/*
 * Exercises the MMS paths under Robolectric: sending a picked image with text, storing a pushed
 * download notification, downloading the message it points to, showing the image full screen with
 * double-tap zoom, and the row summary and size helpers. Before each test, setUp encodes a small
 * PNG and saves Bob as a contact. The Pictures provider serves that PNG as a picker result,
 * NotificationComposer writes notification PDUs, and retrieved builds the bytes a download
 * returns. Sends and downloads go through SendReceiveService and are observed on the
 * ShadowSmsManager. For downloads, the test plays the MMS service itself: it writes the bytes to
 * the given content uri, broadcasts the saved completion intent, runs the started services, then
 * reopens the thread to read the rows.
 */
package com.meltaria.ztextcore.core.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.mms.ContentType;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;
import com.meltaria.ztextcore.core.AppDriver;
import com.meltaria.ztextcore.core.ConstantsLoader;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.StringIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.meltaria.ztextcore.core.db.ContactStore;
import com.meltaria.ztextcore.core.db.DatabaseManager;
import com.ts.data.IdentityKeyAccessor;
import com.ts.data.MessageFlags;
import com.ts.message.AttachmentItem;
import com.ts.message.SendStatus;
import com.ts.message.SlideshowItem;
import com.ts.service.MmsDeliverReceiver;
import com.ts.service.SendReceiveService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MmsTest {
  /**
   * Bob's number. The PDUs give it with a +1 prefix and a /TYPE=PLMN suffix, yet the message must
   * land in the thread looked up by this plain form.
   */
  private static final String BOB = "5551234567";
  /**
   * The content location sent in notifications; it must be stored with the message and later
   * passed to the download call.
   */
  private static final String LOCATION = "http://mms.example.net/m/1";
  /** 2033-05-18 03:33:20 UTC, in seconds. */
  private static final long EXPIRY = 2000000000L;

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * The app's message store: thread ids, message rows and PDUs are read and written through it.
   */
  private final IdentityKeyAccessor store = IdentityKeyAccessor.getInstance(context);
  /**
   * Static because the Pictures provider is created by Robolectric and reads it directly; setUp
   * sets it again before each test.
   */
  private static byte[] png;

  /** The device's picture store: one PNG, answering as a picker's result does. */
  public static class Pictures extends ContentProvider {
    static final Uri PICTURE = Uri.parse("content://pictures/cat.png");

    public boolean onCreate() {
      return true;
    }

    /**
     * Ignores its arguments and answers with one row giving the name cat.png and the PNG's byte
     * length, which the attachment info line shows.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      cursor.addRow(new Object[] {"cat.png", png.length});
      return cursor;
    }

    public String getType(Uri uri) {
      return "image/png";
    }

    /**
     * Writes the PNG to a cache file on every call and opens it read-only. Any failure becomes an
     * AssertionError, so the test fails at that point.
     */
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
      try {
        File file = new File(getContext().getCacheDir(), "picture");
        Files.write(file.toPath(), png);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }

    /**
     * Writes are not supported: these methods change nothing and return null or 0.
     */
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  /** Writes a notification PDU as PduParser reads it; PduComposer makes none. */
  private static final class NotificationComposer extends PduComposer {
    NotificationComposer(Context context, NotificationInd notification) {
      super(context, notification);
    }

    /**
     * Writes the headers in a fixed order: type, transaction id, version, sender, class, size,
     * expiry, then content location. It returns the composer's accumulated buffer.
     */
    byte[] make(String from, String transactionId, long size) {
      appendOctet(PduHeaders.MESSAGE_TYPE);
      appendOctet(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND);
      appendOctet(PduHeaders.TRANSACTION_ID);
      appendTextString(transactionId);
      appendOctet(PduHeaders.MMS_VERSION);
      appendShortInteger(PduHeaders.CURRENT_MMS_VERSION);
      appendOctet(PduHeaders.FROM);
      // The value length counts the address-present token, the text, and the text string's
      // terminating zero byte. The sender used here is 22 characters, so the length is 24.
      appendValueLength(from.length() + 2);
      appendOctet(PduHeaders.FROM_ADDRESS_PRESENT_TOKEN);
      appendTextString(from);
      appendOctet(PduHeaders.MESSAGE_CLASS);
      appendOctet(PduHeaders.MESSAGE_CLASS_PERSONAL);
      appendOctet(PduHeaders.MESSAGE_SIZE);
      appendLongInteger(size);
      appendOctet(PduHeaders.EXPIRY);
      // The absolute token, then EXPIRY as a long integer: a length octet and 4 octets.
      appendValueLength(6);
      appendOctet(PduHeaders.VALUE_ABSOLUTE_TOKEN);
      appendLongInteger(EXPIRY);
      appendOctet(PduHeaders.CONTENT_LOCATION);
      appendTextString(LOCATION);
      return mMessage.toByteArray();
    }
  }

  @Before
  public void setUp() throws Exception {
    // A 40 by 30 RGB image with one red pixel, encoded as PNG, gives real image bytes to attach
    // and to compare byte for byte.
    BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    image.setRGB(0, 0, 0xFF0000);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    png = out.toByteArray();
    DatabaseManager db = new DatabaseManager().open(context);
    // Saves Bob as a known contact, so his thread and his name resolve.
    ContactStore.saveContact(db, "Bob", BOB, true, false, false);
    db.close();
  }

  private static ShadowSmsManager sms() {
    // The shadow of the default subscription's SmsManager, where sends and downloads are recorded;
    // the tests read them here, so the app must use this same manager.
    return shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()));
  }

  private static PduPart part(String type, String location, byte[] data) {
    PduPart part = new PduPart();
    part.setContentType(type.getBytes());
    part.setContentLocation(location.getBytes());
    part.setData(data);
    return part;
  }

  /**
   * The image part comes first and the text part second; the tests index parts 0 and 1 in that
   * order.
   */
  private static PduBody body(String text) {
    PduBody body = new PduBody();
    body.addPart(part("image/png", "cat.png", png));
    body.addPart(part(ContentType.TEXT_PLAIN, "text.txt", text.getBytes()));
    return body;
  }

  /** Bob's message as the device's MMS service retrieves it. */
  private byte[] retrieved(String text) throws Exception {
    // Uses transaction id T1 to match the pushed notification, and a date one hour (3600 seconds)
    // before EXPIRY.
    RetrieveConf retrieved = new RetrieveConf();
    retrieved.setFrom(new EncodedStringValue("+1" + BOB + "/TYPE=PLMN"));
    retrieved.setTransactionId("T1".getBytes());
    retrieved.setContentType(ContentType.MULTIPART_RELATED.getBytes());
    retrieved.setDate(EXPIRY - 3600);
    retrieved.setBody(body(text));
    return new PduComposer(context, retrieved).make();
  }

  /** Pushes an MMS notification from Bob, as the device delivers it to the default SMS app. */
  private void pushNotification(long size) throws Exception {
    // The PDU goes directly to MmsDeliverReceiver as a WAP push with the MMS mime type and the
    // bytes under "data". Idling afterwards lets the receiver's work finish before the test checks
    // the store.
    byte[] pdu = new NotificationComposer(context, new NotificationInd()).make("+1" + BOB + "/TYPE=PLMN", "T1", size);
    context.sendBroadcast(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
        .setType(ContentType.MMS_MESSAGE).setClass(context, MmsDeliverReceiver.class).putExtra("data", pdu));
    AppDriver.idle();
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  private ConversationActivity openThread() {
    // Each call launches a new activity, so its rows reflect what the store holds at that moment.
    return AppDriver.launch(ConversationActivity.class, new Intent().putExtra("thread_id", store.getThreadId(BOB)));
  }

  private static MultimediaMessagePdu read(Context context, Uri uri) throws Exception {
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      // The second argument to PduParser is false; the result is cast, so a PDU that is not
      // multimedia fails the test here.
      return (MultimediaMessagePdu) new PduParser(in.readAllBytes(), false).parse();
    }
  }

  private static void doubleTap(View view) {
    // Sends down, up, down, up at (10, 20), 60 ms apart, at t, t+60, t+120 and t+180, which the
    // view takes as a double tap.
    long time = SystemClock.uptimeMillis();
    for (int i = 0; i < 4; i++) {
      view.onTouchEvent(MotionEvent.obtain(time + i * 60, time + i * 60,
          i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 20, 0));
    }
  }

  private static void animate() {
    // Advances the main looper by one second so that a zoom animation runs to its end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  @Test
  public void aPickedImageIsSentWithTheTextAsAnMmsAndShowsInTheThread() throws Exception {
    // Registers the provider under the "pictures" authority that Pictures.PICTURE uses.
    Robolectric.setupContentProvider(Pictures.class, "pictures");
    ConversationActivity conversation = openThread();
    conversation.findViewById(ViewIds.attachButton).performClick();
    // The attach button offers a chooser. Item 0 must start a GET_CONTENT picker for images, and
    // that picker's result is fed back with the picture uri.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    Intent pick = shadowOf(conversation).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    assertEquals("image/*", pick.getType());
    shadowOf(conversation).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Pictures.PICTURE));
    assertEquals(Pictures.PICTURE, MmsApp.getInstance().getMediaUri());
    // The info line starts with the file name and two spaces, followed by text that is not
    // checked.
    assertTrue(text(conversation.getWindow().getDecorView(), ViewIds.attachmentInfo).startsWith("cat.png  "));
    assertNotNull(((ImageView) conversation.findViewById(ViewIds.attachmentThumbnail)).getDrawable());

    conversation.composeText.setText("Look");
    conversation.sendButton.performClick();
    // Sending only queues the service, so it is run here before the recorded send is read.
    AppDriver.runStartedServices();

    ShadowSmsManager.SendMultimediaMessageParams sent = sms().getLastSentMultimediaMessageParams();
    // The request PDU is placed behind a content uri of the configured authority and read back
    // from there. The user agent travels as a config override.
    assertEquals(ConstantsLoader.getConstants().getAuthority(), sent.getContentUri().getAuthority());
    assertEquals(ConstantsLoader.getConstants().getUserAgent(),
        sent.getConfigOverrides().getString(SmsManager.MMS_CONFIG_USER_AGENT));
    SendReq request = (SendReq) read(context, sent.getContentUri());
    assertEquals(BOB, request.getTo()[0].getString());
    assertEquals("image/png", new String(request.getBody().getPart(0).getContentType()));
    assertArrayEquals(png, request.getBody().getPart(0).getData());
    assertEquals("Look", new String(request.getBody().getPart(1).getData()));
    // The picked uri is cleared once sent, so the next message starts with no attachment.
    assertNull(MmsApp.getInstance().getMediaUri());

    View row = AppDriver.loadedRows(openThread()).get(0);
    assertEquals("Look", text(row, ViewIds.messageBody));
    assertTrue(text(row, ViewIds.messageStatus).startsWith(context.getString(StringIds.sentText)));
    assertEquals(View.VISIBLE, row.findViewById(ViewIds.mmsImage).getVisibility());
  }

  @Test
  public void aPushedNotificationIsStoredInTheSendersThreadWithADownloadButton() throws Exception {
    pushNotification(1500);

    // The notification's fields are stored on a message row in Bob's thread, with the download
    // marked pending.
    Cursor stored = store.getReadableDatabase().rawQuery(
        "SELECT content_location, size, expiry, transaction_id, flags FROM messages WHERE thread_id = ?",
        new String[] {"" + store.getThreadId(BOB)});
    assertTrue(stored.moveToFirst());
    assertEquals(LOCATION, stored.getString(0));
    assertEquals(1500, stored.getLong(1));
    assertEquals(EXPIRY, stored.getLong(2));
    assertEquals("T1", new String(stored.getBlob(3)));
    assertEquals(MessageFlags.DOWNLOAD_PENDING, stored.getInt(4));

    View row = AppDriver.loadedRows(openThread()).get(0);
    assertEquals(View.VISIBLE, row.findViewById(ViewIds.mmsDownloadButton).getVisibility());
    // 1500 bytes shows as 2 KB, because sizes round up to whole kilobytes (1500 / 1024 is about
    // 1.46).
    assertTrue(text(row, ViewIds.messageBody).contains(" 2 KB, expires "));
    assertTrue(text(row, ViewIds.messageStatus).startsWith(context.getString(StringIds.attachmentText)));
  }

  @Test
  public void theDownloadButtonFetchesTheMessageAndItsImageAndTextShow() throws Exception {
    pushNotification(1500);
    ConversationActivity conversation = openThread();
    View row = AppDriver.loadedRows(conversation).get(0);
    row.findViewById(ViewIds.mmsDownloadButton).performClick();
    // The click alone switches the row to the downloading state, before any service runs.
    assertEquals(View.GONE, row.findViewById(ViewIds.mmsDownloadButton).getVisibility());
    assertEquals(View.VISIBLE, row.findViewById(ViewIds.mmsDownloadingLabel).getVisibility());
    AppDriver.runStartedServices();

    ShadowSmsManager.DownloadMultimediaMessageParams download = sms().getLastDownloadedMultimediaMessageParams();
    assertEquals(LOCATION, download.getLocationUrl());
    assertEquals(ConstantsLoader.getConstants().getUserAgent(),
        download.getConfigOverrides().getString(SmsManager.MMS_CONFIG_USER_AGENT));
    assertTrue(text(AppDriver.loadedRows(openThread()).get(0), ViewIds.messageStatus)
        .startsWith(context.getString(StringIds.downloadingText)));

    // Acts as the MMS service: writes the retrieved PDU to the uri the download was given, then
    // broadcasts the saved completion intent with RESULT_OK. It then idles and runs services so
    // the result is stored.
    try (OutputStream out = context.getContentResolver().openOutputStream(download.getContentUri())) {
      out.write(retrieved("Hi"));
    }
    Intent result = shadowOf(download.getDownloadedIntent()).getSavedIntent();
    context.sendOrderedBroadcast(result, null, null, null, Activity.RESULT_OK, null, null);
    AppDriver.idle();
    AppDriver.runStartedServices();

    row = AppDriver.loadedRows(openThread()).get(0);
    assertEquals("Hi", text(row, ViewIds.messageBody));
    // A received message's status begins with the sender's number.
    assertTrue(text(row, ViewIds.messageStatus).startsWith(BOB));
    assertEquals(View.VISIBLE, row.findViewById(ViewIds.mmsImage).getVisibility());
    assertEquals(View.GONE, row.findViewById(ViewIds.mmsDownloadButton).getVisibility());
  }

  @Test
  public void tappingAnImageOpensItFullScreenWhereADoubleTapZoomsAndLeavingLetsItOpenAgain() throws Exception {
    SendReq request = new SendReq();
    request.setTo(EncodedStringValue.encodeStrings(new String[] {BOB}));
    request.setBody(body("Cat"));
    // Stores a sent message with its PDU, so the row has an image to show without any network
    // step.
    long messageId = store.insertMessage(store.getThreadId(BOB), BOB, "Cat", 1, SendReceiveService.TYPE_SENT, 0, 0);
    store.setPdu(messageId, "Cat", new PduComposer(context, request).make());
    ConversationActivity conversation = openThread();
    ImageView image = (ImageView) AppDriver.loadedRows(conversation).get(0).findViewById(ViewIds.mmsImage);

    image.performClick();
    Intent open = shadowOf(conversation).getNextStartedActivity();
    ActivityController<ConversationItemImageActivity> screen =
        Robolectric.buildActivity(ConversationItemImageActivity.class, open).setup();
    CustomImageView view = (CustomImageView) screen.get().findViewById(ViewIds.imageView);
    // The full-screen view shows the very same bitmap object as the row, shared through the app
    // rather than decoded again.
    assertSame(((BitmapDrawable) image.getDrawable()).getBitmap(), ((BitmapDrawable) view.getDrawable()).getBitmap());
    doubleTap(view);
    animate();
    assertEquals(view.maxScale, view.currentScale, 0);

    screen.get().finish();
    screen.pause().stop().destroy();
    // Destroying the full-screen screen clears the shared bitmap, and a later tap on the image
    // starts that screen again.
    assertNull(MmsApp.getInstance().getMediaBitmap());
    image.performClick();
    assertEquals(ConversationItemImageActivity.class.getName(),
        shadowOf(conversation).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aFailedOrUnreadableDownloadIsMarkedFailed() throws Exception {
    // Two rounds: an HTTP failure result with valid bytes, and RESULT_OK with bytes that are not a
    // PDU. Both must end with the download marked failed and with neither the downloading nor the
    // pending mark left set.
    int[] results = {SmsManager.MMS_ERROR_HTTP_FAILURE, Activity.RESULT_OK};
    byte[][] written = {retrieved("Hi"), {1, 2, 3}};
    for (int i = 0; i < results.length; i++) {
      pushNotification(1500);
      // The largest id is the notification just pushed in this round.
      Cursor last = store.getReadableDatabase().rawQuery("SELECT MAX(_id) FROM messages", null);
      last.moveToFirst();
      long messageId = last.getLong(0);
      // Starts the download service directly with the message id and location, rather than through
      // the row button.
      context.startService(new Intent(SendReceiveService.DOWNLOAD_MMS_ACTION, null, context, SendReceiveService.class)
          .putExtra("message_id", messageId).putExtra("content_location", LOCATION));
      AppDriver.runStartedServices();
      ShadowSmsManager.DownloadMultimediaMessageParams download = sms().getLastDownloadedMultimediaMessageParams();
      try (OutputStream out = context.getContentResolver().openOutputStream(download.getContentUri())) {
        out.write(written[i]);
      }
      context.sendOrderedBroadcast(shadowOf(download.getDownloadedIntent()).getSavedIntent(), null, null, null,
          results[i], null, null);
      AppDriver.idle();
      AppDriver.runStartedServices();
      assertTrue(MessageFlags.isDownloadFailed(messageId));
      assertFalse(MessageFlags.isDownloading(messageId) || MessageFlags.isDownloadPending(messageId));
    }
  }

  @Test
  public void aSlideshowSummaryShowsTheDownloadStateBeforeTheSendStatus() {
    long messageId = store.insertMessage(store.getThreadId(BOB), BOB, "", 1, 1, 0, 0);
    // Each summary is read after the previous flag change. With no download flag, a failed send
    // status shows send failed. After that, the download flags each take precedence: failed, then
    // downloading, then pending.
    SlideshowItem row = new SlideshowItem(context, 1, null, null, 1, 0, 1, new SendStatus("Bob", false), null, 0,
        messageId);
    int[] flags = {MessageFlags.DOWNLOAD_FAILED, MessageFlags.DOWNLOADING, MessageFlags.DOWNLOAD_PENDING};
    int[] summaries = {StringIds.sendFailedText, StringIds.downloadFailedText, StringIds.downloadingText,
        StringIds.downloadPendingText};
    for (int i = 0; i < summaries.length; i++) {
      assertEquals(context.getString(summaries[i]), row.getSummary().toString());
      if (i < flags.length) {
        store.updateMessage(messageId, 0, flags[i], 0);
      }
    }
    // With a sent status and no download flags, the summary is the name from the status.
    assertEquals("Bob", new SlideshowItem(context, 1, null, null, 1, 0, 1, new SendStatus("Bob", true), null, 0,
        store.insertMessage(1, BOB, "", 1, 1, 0, 0)).getSummary().toString());
  }

  @Test
  public void doubleTapsToggleBetweenTheLargestAndSmallestScaleAndAreIgnoredWhileZooming() {
    CustomImageView view = new CustomImageView(context, null);
    ZoomGestureListener zoom = new ZoomGestureListener(view);
    MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0);
    // From the starting scale, a double tap zooms to maxScale, and the animation has ended after
    // one second.
    zoom.onDoubleTap(tap);
    animate();
    assertEquals(view.maxScale, view.currentScale, 0);
    assertFalse(view.isAnimating);
    zoom.onDoubleTap(tap);
    // 40 ms into the zoom-out the scale is between the two ends. The tap that follows arrives
    // while animating, is ignored, and the running zoom-out still finishes at minScale.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
    assertTrue(view.currentScale < view.maxScale && view.isAnimating);
    zoom.onDoubleTap(tap);
    animate();
    assertEquals(view.minScale, view.currentScale, 0);

    // Within 0.1 of the largest scale counts as zoomed in.
    view.currentScale = view.maxScale - 0.05f;
    zoom.onDoubleTap(tap);
    animate();
    assertEquals(view.minScale, view.currentScale, 0);
  }

  @Test
  public void sizesRoundUpToWholeKilobytesAndExpiriesAreSecondsToMilliseconds() {
    // Each pair is bytes and the expected kilobytes, rounded up: 0 gives 0, 1 gives 1, 1024 gives
    // 1, and 1025 gives 2.
    long[][] kilobytes = {{0, 0}, {1, 1}, {1024, 1}, {1025, 2}};
    for (long[] size : kilobytes) {
      assertEquals(size[1], new AttachmentItem(context, 1, null, null, 0, 0, 0, null, size[0], 0, 1, null, 1).getSizeKb());
    }
    // An expiry of 3 seconds gives 3000 milliseconds.
    assertEquals(3000, new AttachmentItem(context, 1, null, null, 0, 0, 0, null, 0, 3, 1, null, 1).getExpiryMs());
  }
}
