/*
 * Robolectric UI tests for choosing recipients and showing contact data. Contacts, data rows,
 * groups and calls are written through the ContentResolver into one DeviceProvider. openPicker
 * then opens a new conversation, presses its contacts button and launches ContactSelectionActivity
 * with the intent that was started. Tests tap rows in the contacts, groups or recent-calls
 * fragment, and done confirms the choice, passes the picker's result back to the conversation and
 * reads the recipients box. Other tests check photo lookup and caching, the conversation title
 * taken from a contact, and the profile form filled from the owner's profile.
 */
package com.meltaria.ztextcore.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.meltaria.ztextcore.core.AppDriver;
import com.meltaria.ztextcore.core.ViewIds;
import com.ts.contacts.ContactPhotos;
import com.ts.data.IdentityKeyAccessor;

import device.DeviceProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final ContentResolver resolver = context.getContentResolver();

  @Before
  public void deviceProviders() {
    // A single provider instance is registered for the semicolon-separated sms, contacts and
    // call_log authorities, so every URI the tests and the app use goes to it.
    Robolectric.buildContentProvider(DeviceProvider.class).create("sms;com.android.contacts;call_log");
  }

  private long contact(String name, String... numbers) {
    return contact(new ContentValues(), name, numbers);
  }

  /**
   * The caller may pass values with extra columns, as the photo test does. The lookup key is
   * "key-" plus the name, so tests can rebuild the lookup URI. Each number becomes a mobile Phone
   * data row, and calling with no numbers gives a contact with no phone rows, like Cy.
   */
  private long contact(ContentValues values, String name, String... numbers) {
    values.put(Contacts.DISPLAY_NAME, name);
    values.put(Contacts.LOOKUP_KEY, "key-" + name);
    // The new contact's id is the last path segment of the URI the insert returns.
    long id = Long.parseLong(resolver.insert(Contacts.CONTENT_URI, values).getLastPathSegment());
    for (String number : numbers) {
      data(id, Phone.CONTENT_ITEM_TYPE, number, String.valueOf(Phone.TYPE_MOBILE));
    }
    return id;
  }

  /**
   * Adds one Data row. DATA1 holds the main value and DATA2 a second field. For group membership
   * DATA1 is the group id and DATA2 is null; for a structured name DATA2 is the given name.
   */
  private void data(long contactId, String mimeType, String data1, String data2) {
    ContentValues values = new ContentValues();
    values.put(Data.CONTACT_ID, contactId);
    values.put(Data.MIMETYPE, mimeType);
    values.put(Data.DATA1, data1);
    values.put(Data.DATA2, data2);
    resolver.insert(Data.CONTENT_URI, values);
  }

  private static ListView list(Activity activity, int fragmentId) throws InterruptedException {
    ListView list = (ListView) ((ContactSelectionActivity) activity).getSupportFragmentManager()
        .findFragmentById(fragmentId).getView().findViewById(android.R.id.list);
    // Loading is asynchronous, so the helper waits until the adapter exists and has rows; it is
    // only used where rows are expected.
    AppDriver.waitFor(() -> list.getAdapter() != null && !list.getAdapter().isEmpty());
    return list;
  }

  private static void tap(ListView list, int position) {
    // Builds a fresh row view for the click, then idles so the work the click queues has run
    // before the test continues.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    AppDriver.idle();
  }

  /** Opens a new message and its contact picker. */
  private Activity[] openPicker() throws Exception {
    Activity conversation = AppDriver.launch(ConversationActivity.class, null);
    conversation.findViewById(ViewIds.contactsButton).performClick();
    // The pick intent the conversation started is relaunched by hand as the picker, because the
    // launch here does not carry it on by itself.
    Intent pick = shadowOf(conversation).getNextStartedActivity();
    return new Activity[] {conversation, AppDriver.launch(ContactSelectionActivity.class, pick)};
  }

  private static String done(Activity[] screens) {
    // Menu item 1 confirms the selection. The picker's result code and intent are then handed to
    // the conversation, with a request intent naming the picker so it is matched to the pending
    // pick.
    shadowOf(screens[1]).clickMenuItem(1);
    shadowOf(screens[0]).receiveResult(new Intent(screens[0], ContactSelectionActivity.class),
        shadowOf(screens[1]).getResultCode(), shadowOf(screens[1]).getResultIntent());
    // Each chosen number appears followed by ", ", as the expected strings in the tests show.
    return ((EditText) screens[0].findViewById(ViewIds.recipientsEditor)).getText().toString();
  }

  @Test
  public void contactsWithOneNumberAreTakenAtOnceAndOthersAskWhichNumbers() throws Exception {
    contact("Ann", "5550000001");
    contact("Bob", "5550000002", "5550000003");
    contact("Cy");
    Activity[] screens = openPicker();
    ListView contacts = list(screens[1], ViewIds.contactListFragment);
    assertEquals(3, contacts.getAdapter().getCount());
    // Cy has no numbers, so the row at position 2 has its checkbox disabled.
    View noNumbers = contacts.getAdapter().getView(2, null, contacts);
    assertFalse(noNumbers.findViewById(ViewIds.checkedText).isEnabled());
    // Row 2's view is reused as the convert view for row 0, and it must come back enabled, so the
    // adapter resets the enabled state when a view is recycled.
    assertTrue(contacts.getAdapter().getView(0, noNumbers, contacts).findViewById(ViewIds.checkedText).isEnabled());
    tap(contacts, 0);
    // Bob has two numbers, so tapping him opens a dialog; clicking item 1 checks only his second
    // number, 5550000003, while Ann's single number is taken at once.
    tap(contacts, 1);
    AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(numbers).clickOnItem(1);
    numbers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppDriver.idle();
    assertEquals("5550000001, 5550000003, ", done(screens));
  }

  @Test
  public void numbersAllUncheckedDropTheContactAndAnUncheckedRowIsLeftOut() throws Exception {
    contact("Ann", "5550000001");
    contact("Bob", "5550000002", "5550000003");
    Activity[] screens = openPicker();
    ListView contacts = list(screens[1], ViewIds.contactListFragment);
    tap(contacts, 1);
    AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
    // Item 0 is toggled on and then off, so no number is checked when the dialog is cancelled, and
    // Bob is not added.
    shadowOf(numbers).clickOnItem(0);
    shadowOf(numbers).clickOnItem(0);
    numbers.cancel();
    AppDriver.idle();
    tap(contacts, 0);
    // Tapping Ann twice checks and then unchecks her, so the result is empty.
    tap(contacts, 0);
    assertEquals("", done(screens));
  }

  @Test
  public void theFilterBoxNarrowsTheContacts() throws Exception {
    contact("Ann", "5550000001");
    contact("Bob", "5550000002");
    Activity[] screens = openPicker();
    ListView contacts = list(screens[1], ViewIds.contactListFragment);
    ((EditText) screens[1].findViewById(ViewIds.contactFilter)).setText("bo");
    AppDriver.waitFor(() -> contacts.getAdapter().getCount() == 1);
    assertEquals(1, contacts.getAdapter().getCount());
    tap(contacts, 0);
    assertEquals("5550000002, ", done(screens));
  }

  @Test
  public void aCheckedGroupBringsItsMembersNumbers() throws Exception {
    long ann = contact("Ann", "5550000001");
    contact("Bob", "5550000002");
    ContentValues group = new ContentValues();
    group.put(Groups.TITLE, "Family");
    long groupId = Long.parseLong(resolver.insert(Groups.CONTENT_URI, group).getLastPathSegment());
    // Only Ann is a member of the group; her membership row stores the group id in DATA1.
    data(ann, GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId), null);
    Activity[] screens = openPicker();
    // Navigation item 1 switches to the groups fragment, and tapping the group adds only its
    // members' numbers.
    screens[1].getActionBar().setSelectedNavigationItem(1);
    tap(list(screens[1], ViewIds.contactGroupsFragment), 0);
    assertEquals("5550000001, ", done(screens));
  }

  @Test
  public void recentCallsAreNamedFromTheContactsAndGiveTheirNumber() throws Exception {
    contact("Ann", "5550000001");
    ContentValues call = new ContentValues();
    call.put(Calls.NUMBER, "5550000001");
    // A missed call from Ann's number; navigation item 2 switches to the recent-calls fragment.
    call.put(Calls.TYPE, Calls.MISSED_TYPE);
    call.put(Calls.DATE, System.currentTimeMillis());
    resolver.insert(Calls.CONTENT_URI, call);
    Activity[] screens = openPicker();
    screens[1].getActionBar().setSelectedNavigationItem(2);
    ListView recent = list(screens[1], ViewIds.contactRecentFragment);
    RecentContactView row = (RecentContactView) recent.getAdapter().getView(0, null, recent);
    // The call row carries only a number, so the name shown is looked up from the contacts.
    assertEquals("Ann", ((android.widget.TextView) row.findViewById(ViewIds.name)).getText().toString());
    tap(recent, 0);
    assertEquals("5550000001, ", done(screens));
  }

  @Test
  public void photosComeFromTheContactOrAreTheDefaultOne() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A 4x4 PNG is stored in Ann's "photo" column, so the width checked below shows the bitmap
    // really came from that row.
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    ContentValues photo = new ContentValues();
    photo.put("photo", png.toByteArray());
    long ann = contact(photo, "Ann", "5550000001");
    Uri annUri = Contacts.getLookupUri(ann, "key-Ann");
    Bitmap annPhoto = ContactPhotos.getPhoto(context, annUri);
    assertEquals(4, annPhoto.getWidth());
    // A second lookup returns the same instance, so photos are cached per URI.
    assertSame(annPhoto, ContactPhotos.getPhoto(context, annUri));
    // A contact without a photo gets the shared default instance, which is a different bitmap from
    // Ann's.
    assertSame(ContactPhotos.getDefaultPhoto(context),
        ContactPhotos.getPhoto(context, Contacts.getLookupUri(contact("Bob"), "key-Bob")));
    assertNotSame(annPhoto, ContactPhotos.getDefaultPhoto(context));
  }

  @Test
  public void theConversationTitleShowsTheLookedUpName() throws Exception {
    contact("Ann Lee", "5550000001");
    IdentityKeyAccessor store = IdentityKeyAccessor.getInstance(context);
    long threadId = store.getThreadId("5550000001");
    // Marking the thread exempt stops the key-exchange offer that a thread without keys otherwise
    // starts on opening.
    store.setExempt(threadId);
    Activity conversation = AppDriver.launch(ConversationActivity.class, new Intent().putExtra("thread_id", threadId));
    // The title shows the contact's display name and the subtitle shows the raw number.
    assertEquals("Ann Lee", conversation.getTitle().toString());
    assertEquals("5550000001", conversation.getActionBar().getSubtitle().toString());
  }

  @Test
  public void createProfileIsFilledFromTheOwnersProfile() throws Exception {
    ContentValues owner = new ContentValues();
    // is_profile set to 1 makes this the owner's own contact, which the profile form reads from.
    owner.put("is_profile", 1);
    long me = Long.parseLong(resolver.insert(Contacts.CONTENT_URI, owner).getLastPathSegment());
    data(me, StructuredName.CONTENT_ITEM_TYPE, "Ann Lee", "Ann");
    data(me, Phone.CONTENT_ITEM_TYPE, "+1 555 000 0009", String.valueOf(Phone.TYPE_MOBILE));
    data(me, Email.CONTENT_ITEM_TYPE, "ann@example.com", String.valueOf(Email.TYPE_HOME));
    Activity form = AppDriver.launch(CreateProfileActivity.class, null);
    // The name field gets the given name from DATA2 ("Ann"), not the full display name.
    assertEquals("Ann", ((EditText) form.findViewById(ViewIds.nameInput)).getText().toString());
    // "+1 555 000 0009" is stored and "5550000009" is shown, so the form drops the leading country
    // code and the spaces.
    assertEquals("5550000009", ((EditText) form.findViewById(ViewIds.phoneInput)).getText().toString());
    assertEquals("ann@example.com", ((EditText) form.findViewById(ViewIds.emailInput)).getText().toString());
  }
}
