/*
 * Tests the rows shown for SMS items: how a raw message type maps to the failed state, and how a
 * row's summary drops a trailing address once the message is read. It also checks that the lock,
 * read, failed and protected flags are read from the store on each call, not captured when the row
 * is made. The item helper fixes the thread, recipient and timing fields and varies only the
 * status text, the type and the message id.
 */
package com.ts.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ts.data.IdentityKeyAccessor;
import com.ts.data.MessageFlags;
import com.ts.recipients.Recipient;
import com.ts.text.AddressUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageRowsTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final IdentityKeyAccessor store = IdentityKeyAccessor.getInstance(context);

  private SmsItem item(String status, int type, long messageId) {
    return new SmsItem(context, 1, new SendStatus(status, true), null, new Recipient(null, "5551234567", null),
        0, 0, messageId, 0, type);
  }

  @Test
  public void rawTypesMapToReceivedSentAndFailed() {
    // The stored message is inserted with no flags, so only the type passed to each row differs
    // below.
    long id = store.insertMessage(store.getThreadId("5551234567"), "5551234567", "x", 1, 1, 0, 0);
    assertTrue(item("", 64, id).isFailed());
    assertTrue(item("", 70, id).isFailed());
    assertFalse(item("", 32, id).isFailed());
    assertFalse(item("", 1, id).isFailed());
    assertFalse(item("", -1, id).isFailed());
  }

  @Test
  public void flagsAreReadLiveFromTheStore() {
    long id = store.insertMessage(store.getThreadId("5551234567"), "5551234567", "x", 1, 1, MessageFlags.LOCKED, 0);
    SmsItem row = item("", 32, id);
    assertTrue(row.isLocked());
    assertFalse(row.isRead() || row.isFailed() || row.isProtected() || row.isPrivate());
    // The third argument's flags are set and the fourth's cleared. The row built earlier with type
    // 32 now reports failed, because FAILED comes from the store.
    store.updateMessage(id, 64, MessageFlags.READ | MessageFlags.FAILED | MessageFlags.PROTECTED, MessageFlags.LOCKED);
    assertFalse(row.isLocked());
    assertTrue(row.isRead() && row.isFailed() && row.isProtected());
  }

  @Test
  public void readRowsDropTheAddressSuffixFromTheirSummary() {
    long id = store.insertMessage(store.getThreadId("5551234567"), "5551234567", "x", 1, 1, 0, 0);
    assertEquals("Ann Lee (5551234567)", item("Ann Lee (5551234567)", 1, id).getSummary().toString());
    // Marking the message read changes how rows built afterwards make their summary.
    store.updateMessage(id, 0, MessageFlags.READ, 0);
    assertEquals("Ann Lee", item("Ann Lee (5551234567)", 1, id).getSummary().toString());
    // A bare number has no " (digits)" suffix, so it stays whole even when the message is read.
    assertEquals("5551234567", item("5551234567", 1, id).getSummary().toString());
  }

  @Test
  public void addressSuffixIsASpaceAndTenDigitsInParentheses() {
    assertTrue(AddressUtils.hasAddressSuffix("Ann (5551234567)"));
    assertTrue(AddressUtils.hasAddressSuffix(" (5551234567)"));
    assertFalse(AddressUtils.hasAddressSuffix("Ann(5551234567)"));
    assertFalse(AddressUtils.hasAddressSuffix("Ann (555123456)"));
    assertFalse(AddressUtils.hasAddressSuffix("Ann (5551234567) "));
    assertFalse(AddressUtils.hasAddressSuffix("Ann (555123456a)"));
  }
}
