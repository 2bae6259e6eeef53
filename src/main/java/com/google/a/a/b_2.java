package com.google.a.a;

/**
 * An exception carrying an error type and a message.
 */
public final class b_2 extends Exception {

  private String b;
  private c_2 a;

  /**
   * The message is kept both in the superclass and in b, which toString uses.
   */
  public b_2(final c_2 error, final String msg) {
    super(msg);
    this.b = msg;
    this.a = error;
  }

  /**
   * Gets the error type.
   */
  public final c_2 a() {
    return a;
  }

  @Override
  public final String toString() {
    // For example, error X with message "m" gives "Error type: X. m".
    return "Error type: " + a + ". " + b;
  }
}
