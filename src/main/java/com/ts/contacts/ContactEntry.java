/*
 * Immutable pair holding a contact's numeric id and its display name.
 */
package com.ts.contacts;

public final class ContactEntry {
  public final long contactId;
  public final String displayName;
  
  public ContactEntry(long id, String name) {
    this.contactId = id;
    this.displayName = name;
  }
}
