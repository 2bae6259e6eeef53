/*
 * Checks, under Robolectric, how the recipient field splits typed text into tokens, how a finished
 * token gets its delimiter, how a contact suggestion becomes an annotated name-and-number entry,
 * and which text counts as dialable. JUnit builds a new test instance for each test, so every test
 * gets its own editor and tokenizer. The tokenizer is given that editor, and the suggestion test
 * types into the same editor and then reads its tokens back as numbers.
 */
package com.ts.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.Spanned;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecipientEntryTest {
  private final RecipientsEditor editor = new RecipientsEditor(RuntimeEnvironment.getApplication(), null);
  private final RecipientTokenizer tokenizer = new RecipientTokenizer(editor, RuntimeEnvironment.getApplication(), editor);

  @Test
  public void tokensSplitOnCommasAndSemicolonsWithoutLeadingSpaces() {
    // The comma is at 3, the number runs from 5 to 14, the semicolon is at 15, and two spaces put
    // Bob at 18. So token starts fall after the spaces, and token ends fall on the delimiter or at
    // the text's end (21).
    String text = "Ann, 5551234567;  Bob";
    assertEquals(3, tokenizer.findTokenEnd(text, 0));
    assertEquals(5, tokenizer.findTokenStart(text, 15));
    assertEquals(15, tokenizer.findTokenEnd(text, 5));
    assertEquals(18, tokenizer.findTokenStart(text, text.length()));
    assertEquals(text.length(), tokenizer.findTokenEnd(text, 18));
  }

  @Test
  public void terminatingATokenAddsTheDelimiterOnceAndKeepsItsAnnotations() {
    assertEquals("Ann, ", tokenizer.terminateToken("Ann").toString());
    // A token that already ends in a delimiter and a space comes back unchanged, without a second
    // delimiter.
    assertEquals("Ann; ", tokenizer.terminateToken("Ann; ").toString());
    SpannableString annotated = new SpannableString("Ann");
    annotated.setSpan(new Annotation("number", "5551234567"), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    Spanned terminated = (Spanned) tokenizer.terminateToken(annotated);
    assertEquals("Ann, ", terminated.toString());
    // The annotation over the name carries into the terminated copy, so the number stays attached
    // to the visible text.
    assertEquals("5551234567", terminated.getSpans(0, 3, Annotation.class)[0].getValue());
  }

  @Test
  public void aSuggestionBecomesTheNameAndNumberWithItsNumberAnnotated() {
    MatrixCursor phones = new MatrixCursor(new String[] {"_id", "contact_id", "type", "number", "label", "name"});
    // The number has spaces around it and the name contains a comma; the expected entry trims the
    // number and drops the comma.
    phones.addRow(new Object[] {1, 7, 2, " 555 123 4567 ", null, "Doe, John"});
    phones.moveToFirst();
    Spanned entry = (Spanned) new RecipientAdapter(RuntimeEnvironment.getApplication()).convertToString(phones);
    assertEquals("Doe John (555 123 4567)", entry.toString());

    editor.setText(tokenizer.terminateToken(entry));
    // The typed text follows the ", " that terminateToken added after the suggested entry.
    editor.append("(555) 000-0001, 5551234567");
    // Three tokens, two of them for 5551234567, give only two numbers, with the typed number's
    // punctuation removed.
    assertEquals("5550000001 5551234567", editor.getNumbers());
  }

  @Test
  public void dialableTextIsDigitsLettersSpacesAndPhoneSymbols() {
    assertTrue(RecipientAdapter.isDialable("+1 (555) 123-4567 #*."));
    assertTrue(RecipientAdapter.isDialable("1-800-FLOWERS"));
    assertFalse(RecipientAdapter.isDialable("ann@example.com"));
  }
}
