/*
 * Supplies a fixed key byte array through ByteArraySource by returning the array given to the
 * constructor.
 */
package com.meltaria.ztextcore.core.ui;

import com.ts.crypto.ByteArraySource;

final class VerifyKeysBytesSource implements ByteArraySource {

  final VerifyKeysActivity activity;

  private final byte[] keyBytes;

    public VerifyKeysBytesSource(final VerifyKeysActivity activity, 
        final byte[] keyBytes) {
      this.activity = activity;
      this.keyBytes = keyBytes;
    }

    @Override
    public byte[] getBytes() {
      // Returns the stored reference itself, so any change to the array is seen by both the caller
      // and this source.
      return this.keyBytes;
    }
  }
