package com.ts.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * Look-ups in the device's contacts.
 */
public final class ContactAccessor {
  private static final ContactAccessor instance = new ContactAccessor();

  /** A number of a contact, with its type's label. */
  public static final class NumberData {
    public final String type;
    public final String number;

    public NumberData(String type, String number) {
      this.type = type;
      this.number = number;
    }
  }

  /** A contact with the numbers chosen or known for it. */
  public static final class ContactData {
    public final long id;
    public final String name;
    public final List<NumberData> numbers = new ArrayList<NumberData>();

    public ContactData(long id, String name) {
      this.id = id;
      this.name = name;
    }
  }

  public static ContactAccessor getInstance() {
    return instance;
  }

  /**
   * The phone numbers whose contact or number matches the text, with the columns: 0 id, 1 person
   * id, 2 phone type, 3 number, 4 custom label, 5 name.
   */
  public Cursor queryPhones(CharSequence constraint, ContentResolver resolver) {
    Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI,
        Uri.encode(constraint == null ? "" : constraint.toString()));
    return resolver.query(uri, new String[] {Phone._ID, Phone.CONTACT_ID, Phone.TYPE, Phone.NUMBER,
        Phone.LABEL, Phone.DISPLAY_NAME}, null, null, Phone.DISPLAY_NAME);
  }

  /**
   * The contact of the cursor's row (its _id and display_name) with all its numbers.
   */
  public static ContactData getContactData(Context context, Cursor cursor) {
    ContactData data = new ContactData(cursor.getLong(cursor.getColumnIndexOrThrow(Contacts._ID)),
        cursor.getString(cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME)));
    Cursor phones = context.getContentResolver().query(Phone.CONTENT_URI,
        new String[] {Phone.TYPE, Phone.LABEL, Phone.NUMBER}, Phone.CONTACT_ID + " = ?",
        new String[] {String.valueOf(data.id)}, null);
    if (phones != null) {
      while (phones.moveToNext()) {
        data.numbers.add(new NumberData(instance.getTypeLabel(context, phones.getInt(0), phones.getString(1)).toString(),
            phones.getString(2)));
      }
      phones.close();
    }
    return data;
  }

  /** The group of the cursor's row (its _id and title). */
  public static ContactEntry getGroupData(Cursor cursor) {
    return new ContactEntry(cursor.getLong(cursor.getColumnIndexOrThrow(Groups._ID)),
        cursor.getString(cursor.getColumnIndexOrThrow(Groups.TITLE)));
  }

  /** The numbers of the group's members. */
  public List<String> getGroupNumbers(Context context, long groupId) {
    List<String> numbers = new ArrayList<String>();
    Cursor members = context.getContentResolver().query(Data.CONTENT_URI, new String[] {Data.CONTACT_ID},
        Data.MIMETYPE + " = ? AND " + GroupMembership.GROUP_ROW_ID + " = ?",
        new String[] {GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId)}, null);
    if (members != null) {
      while (members.moveToNext()) {
        Cursor phones = context.getContentResolver().query(Phone.CONTENT_URI, new String[] {Phone.NUMBER},
            Phone.CONTACT_ID + " = ?", new String[] {members.getString(0)}, null);
        while (phones != null && phones.moveToNext()) {
          numbers.add(phones.getString(0));
        }
        if (phones != null) {
          phones.close();
        }
      }
      members.close();
    }
    return numbers;
  }

  /** The ids of the contacts whose name matches the text. */
  public List<Long> searchContacts(String query, ContentResolver resolver) {
    List<Long> ids = new ArrayList<Long>();
    Cursor cursor = resolver.query(Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(query)),
        new String[] {Contacts._ID}, null, null, null);
    if (cursor != null) {
      while (cursor.moveToNext()) {
        ids.add(cursor.getLong(0));
      }
      cursor.close();
    }
    return ids;
  }

  /** The name of the contact with this number, or null. */
  public String getNameForNumber(Context context, String number) {
    Cursor cursor = context.getContentResolver().query(
        Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
        new String[] {PhoneLookup.DISPLAY_NAME}, null, null, null);
    if (cursor == null) {
      return null;
    }
    try {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    } finally {
      cursor.close();
    }
  }

  /** The label of a phone type, e.g. "Mobile", or the custom label. */
  public CharSequence getTypeLabel(Context context, int type, CharSequence label) {
    return Phone.getTypeLabel(context.getResources(), type, label);
  }
}
