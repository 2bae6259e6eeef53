/*
 * Tests ContactStore against a real SQLite database that DatabaseManager opens before each test
 * and closes after it. The getters show what saveContact's three booleans set: the first
 * isKeyAvailable, the second isEncryptionEnabled and the third isSigningEnabled. Saved rows are
 * read back with findByNumber or the two list queries. Row counts come straight from the
 * contactinfo table.
 */
package com.meltaria.ztextcore.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.meltaria.ztextcore.core.entities.ContactInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactStoreTest {
  /**
   * JUnit makes a new test instance for each test method, so each test opens its own manager.
   */
  private final DatabaseManager db = new DatabaseManager();

  @Before
  public void open() {
    db.open(RuntimeEnvironment.getApplication());
  }

  @After
  public void close() {
    db.close();
  }

  @Test
  public void saveContactInsertsANewNumberWithItsFlags() {
    // For a new number only a positive result is required.
    assertTrue(ContactStore.saveContact(db, "Ann", "5551110001", false, true, false) > 0);

    ContactInfo ann = ContactStore.findByNumber(db, "5551110001");
    assertEquals("Ann", ann.getName());
    assertEquals("5551110001", ann.getNumber());
    assertFalse(ann.isKeyAvailable());
    assertTrue(ann.isEncryptionEnabled());
  }

  @Test
  public void saveContactWithoutNumberSavesNothing() {
    // A null number gives -1 and leaves the table empty, whatever the name and flags.
    assertEquals(-1, ContactStore.saveContact(db, "Ann", null, true, true, true));
    assertEquals(0, rows());
  }

  @Test
  public void saveContactForAKnownNumberOnlyRaisesFlagsAndKeepsTheName() {
    ContactStore.saveContact(db, "Ann", "5551110001", true, false, false);

    // For a stored number the call returns 1 and merges: a flag passed as true is raised, a flag
    // passed as false leaves a stored true in place, and a null name keeps the stored name.
    assertEquals(1, ContactStore.saveContact(db, null, "5551110001", false, true, true));

    assertEquals(1, rows());
    ContactInfo ann = ContactStore.findByNumber(db, "5551110001");
    assertEquals("Ann", ann.getName());
    assertTrue(ann.isKeyAvailable());
    assertTrue(ann.isEncryptionEnabled());
    // The signing flag is read from the received-keys list, where this contact is the only entry.
    ContactInfo received = (ContactInfo) ContactStore.getKeyReceivedContacts(db).get(0);
    assertTrue(received.isSigningEnabled());
  }

  @Test
  public void saveContactForAKnownNumberWithNothingToChangeKeepsTheRow() {
    ContactStore.saveContact(db, "Ann", "5551110001", true, false, false);

    // With every flag false and no name, the row is still kept with its name and the result is
    // still 1.
    assertEquals(1, ContactStore.saveContact(db, null, "5551110001", false, false, false));
    assertEquals("Ann", ContactStore.findByNumber(db, "5551110001").getName());
  }

  @Test
  public void findByNumberOfAnUnknownNumberGivesAnEmptyContact() {
    ContactStore.saveContact(db, "Ann", "5551110001", true, true, true);

    // An unknown number gives a blank contact, not null: empty number and name, and flags false.
    ContactInfo nobody = ContactStore.findByNumber(db, "5559999999");
    assertNotNull(nobody);
    assertEquals("", nobody.getNumber());
    assertEquals("", nobody.getName());
    assertFalse(nobody.isKeyAvailable());
  }

  @Test
  public void getEncryptKeyContactsListsKeySentContactsByName() {
    ContactStore.saveContact(db, "Zoe", "5551110001", true, false, false);
    ContactStore.saveContact(db, "Bob", "5551110002", false, true, true);
    ContactStore.saveContact(db, "Ann", "5551110003", true, false, false);

    // Only contacts saved with the first flag true are listed, sorted by name; of three contacts
    // the one with it false is left out and the other two come alphabetically.
    List contacts = ContactStore.getEncryptKeyContacts(db);
    assertEquals(2, contacts.size());
    assertEquals("Ann", ((ContactInfo) contacts.get(0)).getName());
    assertEquals("Zoe", ((ContactInfo) contacts.get(1)).getName());
    assertTrue(((ContactInfo) contacts.get(0)).isKeyAvailable());
  }

  @Test
  public void getKeyReceivedContactsListsEitherReceivedFlagByName() {
    ContactStore.saveContact(db, "Zoe", "5551110001", false, true, false);
    ContactStore.saveContact(db, "Bob", "5551110002", true, false, false);
    ContactStore.saveContact(db, "Ann", "5551110003", false, false, true);

    // A contact is listed when its encryption or signing flag is set; one with only the first flag
    // is left out. Results are sorted by name and each keeps its flags as stored.
    List contacts = ContactStore.getKeyReceivedContacts(db);
    assertEquals(2, contacts.size());
    ContactInfo ann = (ContactInfo) contacts.get(0);
    ContactInfo zoe = (ContactInfo) contacts.get(1);
    assertEquals("5551110003", ann.getNumber());
    assertFalse(ann.isEncryptionEnabled());
    assertTrue(ann.isSigningEnabled());
    assertEquals("5551110001", zoe.getNumber());
    assertTrue(zoe.isEncryptionEnabled());
    assertFalse(zoe.isSigningEnabled());
  }

  @Test
  public void clearEncryptKeySentResetsEveryContact() {
    ContactStore.saveContact(db, "Ann", "5551110001", true, true, false);
    ContactStore.saveContact(db, "Bob", "5551110002", true, false, false);

    // Returns the number of rows changed, two here; only the key-sent flag is reset and the
    // encryption flag stays.
    assertEquals(2, ContactStore.clearEncryptKeySent(db));

    assertTrue(ContactStore.getEncryptKeyContacts(db).isEmpty());
    ContactInfo ann = ContactStore.findByNumber(db, "5551110001");
    assertFalse(ann.isKeyAvailable());
    assertTrue(ann.isEncryptionEnabled());
  }

  @Test
  public void clearReceivedKeysClearsOnlyThatNumber() {
    ContactStore.saveContact(db, "Ann", "5551110001", true, true, true);
    ContactStore.saveContact(db, "Bob", "5551110002", false, true, true);

    // Clears both received flags for the given number only and returns 1; that number's key-sent
    // flag stays set.
    assertEquals(1, ContactStore.clearReceivedKeys(db, "5551110001"));

    List received = ContactStore.getKeyReceivedContacts(db);
    assertEquals(1, received.size());
    assertEquals("Bob", ((ContactInfo) received.get(0)).getName());
    assertTrue(ContactStore.findByNumber(db, "5551110001").isKeyAvailable());
  }

  @Test
  public void clearReceivedKeysOfAnUnknownOrNullNumber() {
    ContactStore.saveContact(db, "Ann", "5551110001", false, true, true);

    // An unknown number updates nothing and returns 0, while a null number throws
    // NullPointerException.
    assertEquals(0, ContactStore.clearReceivedKeys(db, "5559999999"));
    assertEquals(1, ContactStore.getKeyReceivedContacts(db).size());
    assertThrows(NullPointerException.class, () -> ContactStore.clearReceivedKeys(db, null));
  }

  @Test
  public void deleteAllRemovesContactsButNotMessages() {
    ContactStore.saveContact(db, "Ann", "5551110001", true, true, true);
    // A message row inserted straight through SQL shows that deleteAll empties the contact table
    // only.
    db.getDatabase().execSQL("insert into securemessageitem (msg_id, message_date, address,"
        + " message_hash, core_message) values ('1', '2', 'a', 'h', 'm')");

    ContactStore.deleteAll(db);

    assertEquals(0, rows());
    assertEquals(1, DatabaseUtils.queryNumEntries(db.getDatabase(), "securemessageitem"));
  }

  private long rows() {
    return DatabaseUtils.queryNumEntries(db.getDatabase(), "contactinfo");
  }
}
