/*
 * Declares one method that gives an object's content as a byte array.
 */
package com.ts.crypto;

/**
 * Something that gives bytes, such as an encoded key.
 */
public interface ByteArraySource {
  byte[] getBytes();
}
