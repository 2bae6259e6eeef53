/*
 * Holds a number that never changes, plus a name and contact URI that the background lookup in
 * Recipients fills in through setContact.
 */
package com.ts.recipients;

import android.net.Uri;

/**
 * One party of a conversation: a number and, once looked up, the contact's name and lookup URI.
 */
public final class Recipient {
  private final String number;
  private String name;
  private Uri contactUri;

  public Recipient(String name, String number, Uri contactUri) {
    this.name = name;
    this.number = number;
    this.contactUri = contactUri;
  }

  public String getNumber() {
    return number;
  }

  public String getName() {
    return name;
  }

  public Uri getContactUri() {
    return contactUri;
  }

  /** The contact's name, or the number when there is none. */
  public String toShortString() {
    return name != null ? name : number;
  }

  /**
   * Package-private, so only the lookup in Recipients sets it, and that lookup runs on a
   * background thread.
   */
  void setContact(String name, Uri contactUri) {
    this.name = name;
    this.contactUri = contactUri;
  }
}
