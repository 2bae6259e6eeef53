package com.ts.message;

/**
 * Status text and success flag of a message.
 */
public final class SendStatus {
  private final boolean success;
  private final String text;

  public SendStatus(String text, boolean success) {
    this.text = text;
    this.success = success;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getText() {
    // A null text reads back as "", so summaries built from it never wrap null.
    return (text != null) ? text : "";
  }
}
