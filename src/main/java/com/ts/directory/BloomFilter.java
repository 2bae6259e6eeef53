package com.ts.directory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * An implementation of a Bloom Filter, a set that stores only hashes of its
 * members.
 */
public final class BloomFilter {
  private final long sizeBytes;
  private final MappedByteBuffer bits;
  private final int hashCount;

  /**
   * Load a filter from a file; the whole file is the filter data.
   *
   * @param file The file where the filter is stored.
   * @param hashCount The number of hash functions to apply.
   *
   * @throws IOException if the file could not be opened or mapped into memory.
   */
  public BloomFilter(File file, int hashCount) throws IOException {
    // The whole file is the bit array, so its byte length times 8 is the number of bits.
    this.sizeBytes = file.length();
    // The mapping is read-only, and FileChannel.map rejects files larger than Integer.MAX_VALUE
    // bytes. It stays valid after the stream and its channel are closed.
    FileInputStream inputStream = new FileInputStream(file);
    try {
      this.bits = inputStream.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, sizeBytes);
    } finally {
      inputStream.close();
    }
    this.hashCount = hashCount;
  }

  /**
   * Test if the filter might contain the given value.
   *
   * @param value The value to test.
   *
   * @return <code>true</code> if the filter might contain the value.
   */
  public boolean mightContain(String value) {
    try {
      // Hash i is HMAC-SHA1 keyed with the decimal string of i ("0", "1", ...). With hashCount 0
      // the loop is skipped and every value matches.
      for (int i = 0; i < hashCount; i++) {
        // HmacSHA1 is required on every Java platform, so the AssertionErrors below are not
        // expected.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(String.valueOf(i).getBytes(), "HmacSHA1"));
        byte[] hash = mac.doFinal(value.getBytes());

        // first 8 bytes of the HMAC, big-endian, reduced to a bit index
        long bit = Math.abs((hash[0] & 0xffL) << 56 | (hash[1] & 0xffL) << 48 |
            (hash[2] & 0xffL) << 40 | (hash[3] & 0xffL) << 32 |
            (hash[4] & 0xffL) << 24 | (hash[5] & 0xffL) << 16 |
            (hash[6] & 0xffL) << 8 | (hash[7] & 0xffL)) % (sizeBytes * 8);
        // Bits are least significant first within each byte, e.g. bit 19 is byte 2, mask 0x08. The
        // masked value is 0 or the mask, so <= 0 means clear. An empty file makes the modulus 0
        // and throws ArithmeticException.
        if ((bits.get((int)(bit / 8)) & (1 << (int)(bit % 8))) <= 0)
          return false;
      }
      // Every probed bit was set: the value may be present, though a match can be a false
      // positive.
      return true;
    } catch (NoSuchAlgorithmException e) {
      throw new AssertionError(e);
    } catch (InvalidKeyException e) {
      throw new AssertionError(e);
    }
  }
}
