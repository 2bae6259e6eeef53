/*
 * An exception that pairs a parse ErrorType with a message.
 */
package com.google.a.a;

import com.google.i18n.phonenumbers.NumberParseException.ErrorType;

/**
 * An exception carrying an error type and a message.
 */
public final class NumberParseException extends Exception {

  private String message;
  /**
   * Set only by the constructor. Because toString concatenates it, a null error type prints as
   * "null".
   */
  private ErrorType errorType;

  /**
   * The message is kept both in the superclass and in message, which toString uses.
   */
  public NumberParseException(final ErrorType error, final String msg) {
    super(msg);
    this.message = msg;
    this.errorType = error;
  }

  /**
   * Gets the error type.
   */
  public final ErrorType getErrorType() {
    return errorType;
  }

  @Override
  public final String toString() {
    // For example, error X with message "m" gives "Error type: X. m".
    return "Error type: " + errorType + ". " + message;
  }
}
