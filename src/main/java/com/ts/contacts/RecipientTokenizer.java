/*
 * Splits the text of a MultiAutoCompleteTextView into recipients at commas and semicolons for
 * autocompletion. findTokenStart and findTokenEnd mark the bounds of the token around the cursor.
 * terminateToken appends the editor's delimiter plus a space to a completed entry unless it
 * already ends in a separator, and copies any spans, such as annotations, onto the result.
 */
package com.ts.contacts;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

final class RecipientTokenizer implements MultiAutoCompleteTextView.Tokenizer {
  final RecipientsEditor editor;
  private final MultiAutoCompleteTextView view;
  private final Context context;
  
  RecipientTokenizer(RecipientsEditor recipientsEditor, Context context, MultiAutoCompleteTextView view) {
    this.editor = recipientsEditor;
    this.view = view;
    this.context = context;
  }
  
  @Override
  public final int findTokenEnd(CharSequence text, int cursor) {
    int i = cursor;
    int len = text.length();
    
    while (i < len) {
      char c = text.charAt(i);
      if (c == ',' || c == ';') {
        return i;
      } else {
        i++;
      }
    }
    
    return len;
  }
  
  @Override
  public final int findTokenStart(CharSequence text, int cursor) {
    int i = cursor;
    while (i > 0) {
      char c = text.charAt(i - 1);
      if (c == ',' || c == ';') {
        break;
      } else {
        i--;
      }
    }
    
    // Spaces after the separator are skipped, but never past the cursor; for "a, b" with the
    // cursor at 4, the start is 3.
    while (i < cursor) {
      if (text.charAt(i) == ' ') {
        i++;
      } else {
        break;
      }
    }
    
    return i;
  }
  
  @Override
  public final CharSequence terminateToken(CharSequence text) {
    int i = text.length();
    
    while (i > 0 && text.charAt(i - 1) == ' ') {
      i--;
    }
    
    // Trailing spaces are ignored when testing for an existing separator, so "x, " is returned
    // unchanged, while empty text always gets the delimiter.
    if (i <= 0 || (text.charAt(i - 1) != ',' && text.charAt(i - 1) != ';')) {
      String separator = String.valueOf(editor.delimiter) + " ";
      
      if (text instanceof Spanned) {
        SpannableString sp = new SpannableString(text + separator);
        TextUtils.copySpansFrom((Spanned) text, 0, 
          text.length(), Object.class, sp, 0);
        return sp;
      } else {
        return text + separator;
      }
    }
    return text;
  }
}
