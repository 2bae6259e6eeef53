/*
 * Small stand-in for an unavailable part of a third-party library, written from its caller: the
 * error type that com.google.a.a.b_2 carries. Nothing in the app names a constant.
 */
package com.google.a.a;

/**
 * Kinds of error a b_2 exception can report; toString gives the constant's name.
 */
public enum c_2 {
  INVALID_COUNTRY_CODE,
  NOT_A_NUMBER,
  TOO_SHORT_AFTER_IDD,
  TOO_SHORT_NSN,
  TOO_LONG
}
