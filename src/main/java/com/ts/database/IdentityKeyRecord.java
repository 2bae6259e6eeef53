/*
 * Holds one identity row as a number and certificate pair that never changes.
 * IdentityKeyAccessor.Identities.readRecord builds it from a cursor row.
 */
package com.ts.database;

import android.util.Pair;

import java.security.cert.X509Certificate;

/**
 * One saved identity key, as read from the message store's identities table.
 */
public final class IdentityKeyRecord {
  private final Pair<String, X509Certificate> identityKey;

  public IdentityKeyRecord(String recipient, X509Certificate certificate) {
    // Pair.create keeps both values as given, and the certificate may be null.
    identityKey = Pair.create(recipient, certificate);
  }

  /**
   * The contact's number and the certificate received from it (null when the stored text is not
   * a certificate).
   */
  public Pair<String, X509Certificate> getIdentityKey() {
    return identityKey;
  }
}
