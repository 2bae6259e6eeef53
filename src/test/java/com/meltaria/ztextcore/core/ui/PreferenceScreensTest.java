/*
 * Robolectric tests that drive the preference screens, the country picker, the identity key list
 * and the device SMS import through AppDriver, then check what the app stored. Helpers write
 * threads and messages straight into the app database from IdentityKeyAccessor. storedMessages
 * reads them back as one compact string, so a whole store can be compared in one assertion. Import
 * tests must call importService before the app first binds, so that the bind reaches the test's
 * service instance. The device side of the import is a content provider registered before each
 * test.
 */
package com.meltaria.ztextcore.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.meltaria.ztextcore.core.AppDriver;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.ViewIds;
import com.meltaria.ztextcore.core.crypto.CertificateUtil;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;
import com.ts.data.IdentityKeyAccessor;
import com.ts.service.ApplicationMigrationService;
import com.ts.util.PhoneNumbers;
import com.ts.util.TrimLengthSetter;

import device.DeviceProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PreferenceScreensTest {

  /**
   * The Robolectric application, the same context the app code and the database helpers use.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void deviceSmsStore() {
    // Registers DeviceProvider under the "sms" authority, so inserts on Telephony.Sms.CONTENT_URI
    // in addDeviceSms are stored there and the import can read them.
    Robolectric.setupContentProvider(DeviceProvider.class, "sms");
  }

  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    // The assertion afterwards fails the test at this point if AppDriver.waitFor returns while the
    // condition still does not hold.
    AppDriver.waitFor(done);
    assertTrue(done.getAsBoolean());
  }

  private static Activity launchNext(Activity activity) throws ClassNotFoundException {
    // The intent that the given activity last started, as recorded by its shadow. If nothing was
    // started it is null, and the next line throws.
    Intent next = shadowOf(activity).getNextStartedActivity();
    // Loads the target class by the name in the intent's component and launches it through
    // AppDriver with that same intent, so the new screen sees the extras it was started with.
    return AppDriver.launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
  }

  private static PreferenceActivity openPreferences() throws ClassNotFoundException {
    Activity conversations = AppDriver.launch(ConversationListActivity.class, null);
    // Menu item id 3 on the conversation list is the one that starts the preferences screen;
    // clickMenuItem returns false if no item handled the click.
    assertTrue(shadowOf(conversations).clickMenuItem(3));
    return (PreferenceActivity) launchNext(conversations);
  }

  @SuppressWarnings("deprecation")
  private static void clickPreference(PreferenceActivity preferences, String key) {
    // Searches the root adapter by position and clicks the matching position in the activity's
    // list. If the key is not found, nothing is clicked and no error is raised.
    ListAdapter items = preferences.getPreferenceScreen().getRootAdapter();
    for (int i = 0; i < items.getCount(); i++) {
      if (key.equals(((Preference) items.getItem(i)).getKey())) {
        preferences.getListView().performItemClick(null, i, i);
      }
    }
    // Idles so that the dialog or activity opened by the click is in place before the caller looks
    // for it.
    AppDriver.idle();
  }

  private static void answerAlert(int button) {
    // Clicks a button of the newest alert, for example DialogInterface.BUTTON_POSITIVE, then idles
    // so the button's handler has run.
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    AppDriver.idle();
  }

  private long insert(String table, ContentValues values) {
    // Returns the new row id, which addThread hands on as the thread_id of messages.
    return IdentityKeyAccessor.getInstance(context).getWritableDatabase().insert(table, null, values);
  }

  private long addThread(String recipients) {
    ContentValues thread = new ContentValues();
    thread.put("recipients", recipients);
    // Only recipients is set. The returned id links the messages added with addMessage to this
    // thread.
    return insert("threads", thread);
  }

  private void addMessage(long threadId, String body, long date) {
    ContentValues message = new ContentValues();
    message.put("thread_id", threadId);
    message.put("body", body);
    message.put("date", date);
    // Every seeded message gets type 1, which storedMessages prints as the third field.
    message.put("type", 1);
    insert("messages", message);
  }

  /** The messages of the store as "thread recipients:body:type", oldest first. */
  private String storedMessages() {
    // The inner join leaves out messages whose thread row is missing. Sorting by date makes the
    // output independent of insertion order, which the trimming test relies on.
    Cursor cursor = IdentityKeyAccessor.getInstance(context).getReadableDatabase().rawQuery(
        "SELECT t.recipients, m.body, m.type FROM messages m JOIN threads t ON t._id = m.thread_id"
        + " ORDER BY m.date", null);
    StringBuilder out = new StringBuilder();
    while (cursor.moveToNext()) {
      out.append(cursor.getString(0)).append(':').append(cursor.getString(1)).append(':')
          .append(cursor.getInt(2)).append(' ');
    }
    cursor.close();
    // Drops the trailing space, so an empty store gives "".
    return out.toString().trim();
  }

  // Trim length and trimming

  @Test
  public void trimLengthIsSetInThePreferencesAndAllThreadsAreTrimmedToIt() throws Exception {
    // Three messages in one thread, dated 1000, 2000 and 3000, so a trim to 2 has exactly one
    // message to drop.
    long threadId = addThread("5551234567");
    addMessage(threadId, "one", 1000);
    addMessage(threadId, "two", 2000);
    addMessage(threadId, "three", 3000);

    PreferenceActivity preferences = openPreferences();
    EditTextPreference trimLength = (EditTextPreference) preferences.findPreference("pref_trim_length");
    // With nothing stored yet, the summary shows the default length.
    assertEquals("500 messages", trimLength.getSummary().toString());
    clickPreference(preferences, "pref_trim_length");
    // The text is set only after the click has opened the preference's dialog. The positive button
    // then commits it.
    trimLength.getEditText().setText("2");
    answerAlert(DialogInterface.BUTTON_POSITIVE);
    assertEquals("2 messages", trimLength.getSummary().toString());

    clickPreference(preferences, "pref_trim_now");
    // The confirmation quotes the newly set length of 2, so trimming uses the stored value.
    assertEquals("Delete old messages in every conversation, keeping the newest 2 in each?",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    answerAlert(DialogInterface.BUTTON_POSITIVE);
    // "one" at date 1000 is gone and the two newest remain.
    assertEquals("5551234567:two:1 5551234567:three:1", storedMessages());
  }

  @Test
  public void trimLengthTakesOnlyPositiveWholeNumbers() throws Exception {
    Preference trimLength = AppDriver.launch(ApplicationPreferencesActivity.class, null)
        .findPreference("pref_trim_length");
    // Calls the validating listener directly, without the dialog, to check which raw values it
    // accepts.
    Preference.OnPreferenceChangeListener checks = trimLength.getOnPreferenceChangeListener();
    // Null, empty, blank, non-numeric, a leading space, zero and a negative value must all be
    // refused.
    for (String rejected : new String[] {null, "", "  ", "ten", " 12", "0", "-5"}) {
      assertFalse(rejected, checks.onPreferenceChange(trimLength, rejected));
    }
    // None of the refused values changed the summary.
    assertEquals("500 messages", trimLength.getSummary().toString());
    assertTrue(checks.onPreferenceChange(trimLength, "12"));
    // An accepted value updates the summary from inside the listener.
    assertEquals("12 messages", trimLength.getSummary().toString());
  }

  @Test
  public void trimmingKeepsTheNewestMessagesOfEachThread() {
    long first = addThread("5551234567");
    // Inserted out of date order, so the trim must pick messages by date, not by row order.
    addMessage(first, "newest", 3000);
    addMessage(first, "oldest", 1000);
    addMessage(first, "middle", 2000);
    addMessage(addThread("5559876543"), "only", 500);

    TrimLengthSetter.trimAllThreads(context, 2);
    // With 2 kept per thread, "oldest" (1000) is dropped. The single message of the second thread
    // stays, and output is ordered by date: 500, 2000, 3000.
    assertEquals("5559876543:only:1 5551234567:middle:1 5551234567:newest:1", storedMessages());
  }

  // Country

  private static ListView countryList(Activity selection) throws InterruptedException {
    ListView list = (ListView) selection.findViewById(android.R.id.list);
    // The list has no adapter yet when the activity launches, so this waits until one is set.
    waitFor(() -> list.getAdapter() != null);
    return list;
  }

  @Test
  public void chosenCountryIsTheOneOfNumbersWithoutACountryCode() throws Exception {
    PreferenceActivity preferences = openPreferences();
    clickPreference(preferences, "pref_country_code");
    Activity selection = launchNext(preferences);
    ListView list = countryList(selection);
    for (int i = 0; i < list.getCount(); i++) {
      // Each item is a map; the displayed name is under "country_name". The click on that position
      // picks the country.
      if ("United Kingdom".equals(((Map<?, ?>) list.getItemAtPosition(i)).get("country_name"))) {
        list.performItemClick(null, i, i);
      }
    }
    assertTrue(selection.isFinishing());
    // A national number with no country code is now read as a United Kingdom number, so the choice
    // became the default region.
    assertEquals("+442079460018", PhoneNumbers.normalizeNumber(context, "020 7946 0018"));
    // A freshly launched preferences screen shows the name, so the choice was stored and not only
    // held in the finished activity.
    assertEquals("United Kingdom", AppDriver.launch(ApplicationPreferencesActivity.class, null)
        .findPreference("pref_country_code").getSummary().toString());
  }

  @Test
  public void countryListIsSortedByNameAndFilteredByTheTypedWordStart() throws Exception {
    Activity selection = AppDriver.launch(CountrySelectionActivity.class, null);
    ListView list = countryList(selection);
    // The full list has one entry per region supported by PhoneNumberUtil.
    int all = PhoneNumberUtil.getInstance().getSupportedRegions().size();
    assertEquals(all, list.getCount());
    for (int i = 1; i < all; i++) {
      // Each pair of neighbouring names must be in ascending String.compareTo order, which is
      // case-sensitive and not locale-aware.
      assertTrue(name(list, i - 1).compareTo(name(list, i)) <= 0);
    }

    ((EditText) selection.findViewById(ViewIds.countryFilter)).setText("king");
    // The filter applies asynchronously, so this waits until the count drops below the full list.
    waitFor(() -> list.getCount() < all);
    assertTrue(list.getCount() > 0);
    for (int i = 0; i < list.getCount(); i++) {
      // A leading space plus the search for " king" accepts a match only at the start of a
      // lowercase word. For example, "united kingdom" becomes " united kingdom", which contains "
      // king".
      assertTrue(name(list, i), (" " + name(list, i).toLowerCase()).contains(" king"));
    }
    ((EditText) selection.findViewById(ViewIds.countryFilter)).setText("");
    // Clearing the filter must bring back every entry.
    waitFor(() -> list.getCount() == all);
  }

  private static String name(ListView list, int position) {
    return (String) ((Map<?, ?>) list.getItemAtPosition(position)).get("country_name");
  }

  // Identity keys

  @Test
  public void savedIdentityKeysAreListedWithNumberAndFingerprint() throws Exception {
    // Sets up the app's own certificate so that KeyStoreManager has a PEM to store below as the
    // identity key for the number.
    MmsApp.getInstance().getCertificateResolver().resolveCertificate("CN=Bob", Collections.emptyList(), context);
    ContentValues identity = new ContentValues();
    identity.put("recipient", "5551234567");
    identity.put("key", KeyStoreManager.getCertificatePem(context));
    insert("identities", identity);

    PreferenceActivity preferences = openPreferences();
    clickPreference(preferences, "pref_review_identities");
    ListView list = (ListView) launchNext(preferences).findViewById(android.R.id.list);
    waitFor(() -> list.getAdapter().getCount() > 0);
    // Each row shows the number formatted with dashes, a newline, then the fingerprint of the
    // stored certificate.
    assertEquals("555-123-4567\n" + CertificateUtil.fingerprint(KeyStoreManager.getCertificate(context)),
        ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
  }

  // Import of the device's SMS

  private void addDeviceSms(String address, String body, long date, int type) {
    ContentValues sms = new ContentValues();
    sms.put("address", address);
    sms.put("body", body);
    sms.put("date", date);
    sms.put("type", type);
    // Goes through the content resolver to the DeviceProvider registered in deviceSms, as if the
    // message were on the device.
    context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, sms);
  }

  /** Creates the import service and answers the app's binds to it, as the device would. */
  private ServiceController<ApplicationMigrationService> importService() {
    // Creating the service without starting it lets the test deliver the start command later with
    // runStartedService.
    ServiceController<ApplicationMigrationService> service =
        Robolectric.buildService(ApplicationMigrationService.class).create();
    // Binds to ApplicationMigrationService now get this instance's binder, so the app and the test
    // share one service and its state.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(context, ApplicationMigrationService.class), service.get().onBind(null));
    return service;
  }

  private static void runStartedService(ServiceController<ApplicationMigrationService> service) {
    // The started service is only recorded, so this hands the recorded intent to onStartCommand
    // with flags 0 and start id 1. It needs a prior start, for example from the import button, or
    // the intent is null.
    service.get().onStartCommand(
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
  }

  private static Activity startApp() throws Exception {
    // Launches the first screen and lets AppDriver.follow walk the chain of started activities to
    // the one the start ends on.
    return AppDriver.follow(AppDriver.launch(CheckIfDefaultSmsAppActivity.class, null));
  }

  @Test
  public void deviceMessagesAreImportedAtTheFirstStartWhichThenGoesOn() throws Exception {
    ServiceController<ApplicationMigrationService> service = importService();
    addDeviceSms("5551234567", "hi", 1000, Telephony.Sms.MESSAGE_TYPE_INBOX);
    addDeviceSms("5551234567", "hello", 2000, Telephony.Sms.MESSAGE_TYPE_SENT);

    Activity question = startApp();
    // Device messages exist and nothing has been imported, so the start stops at the import
    // question.
    assertEquals(DatabaseMigrationActivity.class, question.getClass());
    question.findViewById(ViewIds.importButton).performClick();
    runStartedService(service);
    assertEquals(CreateProfileActivity.class, AppDriver.follow(question).getClass());
    // Both device messages are copied under one thread for their address. The inbox and sent rows
    // keep the distinct types 1 and 32.
    assertEquals("5551234567:hi:1 5551234567:hello:32", storedMessages());

    // A second start skips the question because the import is recorded as done.
    assertEquals(CreateProfileActivity.class, startApp().getClass());
  }

  @Test
  public void importShowsItsProgressThenGoesOnWithOneThreadPerAddress() throws Exception {
    ServiceController<ApplicationMigrationService> service = importService();
    // A thread for 5559876543 already exists, so the import must reuse it rather than add a second
    // one.
    addThread("5559876543");
    addDeviceSms("5551234567", "a", 1000, Telephony.Sms.MESSAGE_TYPE_INBOX);
    addDeviceSms("5559876543", "b", 2000, Telephony.Sms.MESSAGE_TYPE_SENT);
    addDeviceSms("5551234567", "c", 3000, Telephony.Sms.MESSAGE_TYPE_INBOX);
    // A draft, which the import must not copy. With three messages left, copying the first gives
    // 100 * 1 / 3 = 33 with integer division.
    addDeviceSms("5550000000", "draft", 4000, Telephony.Sms.MESSAGE_TYPE_DRAFT);

    Activity question = AppDriver.launch(DatabaseMigrationActivity.class, null);
    question.findViewById(ViewIds.importButton).performClick();
    runStartedService(service);
    // The import's first two reports: it started, then one message of three is copied.
    shadowOf(Looper.getMainLooper()).runOneTask();
    shadowOf(Looper.getMainLooper()).runOneTask();
    ProgressBar progress = (ProgressBar) question.findViewById(ViewIds.importProgress);
    assertEquals(View.VISIBLE, progress.getVisibility());
    assertEquals(33, progress.getProgress());
    assertEquals(View.GONE, question.findViewById(ViewIds.importButton).getVisibility());
    assertFalse(question.isFinishing());

    // Runs the rest of the import's reports to the end.
    AppDriver.idle();
    assertEquals(ApplicationMigrationService.STATE_COMPLETE, service.get().getState().state);
    assertTrue(question.isFinishing());
    // When the import completes, the question screen finishes and starts SplashActivity.
    assertEquals(SplashActivity.class.getName(),
        shadowOf(question).getNextStartedActivity().getComponent().getClassName());
    // The draft is absent and messages stay in date order.
    assertEquals("5551234567:a:1 5559876543:b:32 5551234567:c:1", storedMessages());
    // Two threads: the existing one, plus one new thread for 5551234567. The draft's address got
    // none.
    assertEquals(2, DatabaseUtils.queryNumEntries(
        IdentityKeyAccessor.getInstance(context).getReadableDatabase(), "threads"));
  }

  @Test
  public void importIsAskedOnlyForDeviceMessagesAndSkippingIsFinal() throws Exception {
    // The service is registered but the device has no messages, so the first start must not ask.
    importService();
    assertEquals(CreateProfileActivity.class, startApp().getClass());

    addDeviceSms("5551234567", "hi", 1000, Telephony.Sms.MESSAGE_TYPE_INBOX);
    Activity question = startApp();
    // After a device message appears, the next start asks, so the earlier start did not mark the
    // import as done.
    assertEquals(DatabaseMigrationActivity.class, question.getClass());
    question.findViewById(ViewIds.skipButton).performClick();
    assertEquals(CreateProfileActivity.class, AppDriver.follow(question).getClass());
    // Skipping copies nothing.
    assertEquals("", storedMessages());
    // Skipping still sets PREF_IMPORTED, which is why the next start does not ask again.
    assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean(ApplicationMigrationService.PREF_IMPORTED, false));
    assertEquals(CreateProfileActivity.class, startApp().getClass());
  }
}
