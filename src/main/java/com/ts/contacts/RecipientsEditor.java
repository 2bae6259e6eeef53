/*
 * Splits the field's text into comma-separated recipient entries with RecipientTokenizer, and
 * offers suggestions from the first typed character. addRecipient appends a whole entry.
 * getNumbers walks the same tokens to build the space-joined key that the message store uses for
 * threads.
 */
package com.ts.contacts;

import android.content.Context;
import android.text.Annotation;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.meltaria.ztextcore.core.MmsApp;

import java.util.TreeSet;

/**
 * The recipients entry of a new message: numbers or contacts' suggestions, separated by the
 * delimiter.
 */
public final class RecipientsEditor extends MultiAutoCompleteTextView {
  final char delimiter = ',';
  private final RecipientTokenizer tokenizer;

  public RecipientsEditor(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The one tokenizer instance serves both setTokenizer and getNumbers, so suggestions and
    // number extraction split entries the same way.
    tokenizer = new RecipientTokenizer(this, context, this);
    setTokenizer(tokenizer);
    setThreshold(1);
  }

  /** Adds the number as an entry of its own. */
  public void addRecipient(String number) {
    // Blank text is left alone, so the first number gets no leading delimiter. Otherwise the
    // current last entry is terminated first, so the new number starts an entry of its own.
    if (getText().toString().trim().length() > 0) {
      setText(tokenizer.terminateToken(getText()));
    }
    append(tokenizer.terminateToken(number));
  }

  /**
   * The entered recipients' numbers, normalized, sorted and separated by spaces, as the message
   * store keys its threads. A chosen suggestion gives its annotated number.
   */
  public String getNumbers() {
    CharSequence text = getText();
    TreeSet<String> numbers = new TreeSet<String>();
    int start = 0;
    while (start < text.length()) {
      int end = tokenizer.findTokenEnd(text, start);
      // Searching back from the end gives the entry's real start, which may lie after start.
      int tokenStart = tokenizer.findTokenStart(text, end);
      String number = text.subSequence(tokenStart, end).toString();
      if (text instanceof Spanned) {
        // A chosen suggestion's annotation replaces the shown text. If several spans have the key
        // "number", the last one returned wins.
        for (Annotation annotation : ((Spanned) text).getSpans(tokenStart, end, Annotation.class)) {
          if (annotation.getKey().equals("number")) {
            number = annotation.getValue();
          }
        }
      }
      number = MmsApp.normalizePhoneNumber(number);
      // Empty entries are dropped, and the TreeSet removes duplicates and sorts as strings, so the
      // same people entered in any order give one key.
      if (number.length() > 0) {
        numbers.add(number);
      }
      // Steps past the delimiter that ends this token.
      start = end + 1;
    }
    return android.text.TextUtils.join(" ", numbers);
  }
}
