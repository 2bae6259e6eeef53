/*
 * Backs a recipient autocomplete list with phone rows from ContactAccessor.queryPhones, which runs
 * on the adapter's background filtering thread. bindView fills the name view from cursor column 5,
 * the type label from columns 2 and 4, and the number from column 3, shown in parentheses.
 * convertToString turns the chosen row into the address text inserted in the field, annotated with
 * name, person_id, label and number spans. Both depend on the column order of the cursor that
 * queryPhones returns.
 */
package com.ts.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.ts.recipients.RecipientFormatter;

public final class RecipientAdapter extends ResourceCursorAdapter {
  private final ContentResolver resolver;
  private final Context context;
  private ContactAccessor accessor;

  public RecipientAdapter(Context context) {
    super(context, LayoutIds.recipientItem, null);
    this.context = context;
    this.resolver = context.getContentResolver();
    this.accessor = ContactAccessor.getInstance();
  }
  
  /**
   * True when every char is a digit, an ASCII letter, a space or one of -().+#*, and an empty
   * sequence counts as dialable. Example: "+1 (555) 010-ABCD" passes, while "a@b" fails at '@'.
   */
  public static boolean isDialable(CharSequence chars) {
    boolean dialable = true;
    for (int i = 0, len = chars.length(); i < len; i++) {
      char c = chars.charAt(i);
      if (!(c >= '0' && c <= '9'
          || c == ' '
          || c == '-'
          || c == '('
          || c == ')'
          || c == '.'
          || c == '+'
          || c == '#'
          || c == '*'
          || (c >= 'A' && c <= 'Z')
          || (c >= 'a' && c <= 'z'))) {
        dialable = false;
        break;
      }
    }
    return dialable;
  }

  @Override
  public final void bindView(View view, Context context, Cursor cursor) {
    TextView name = (TextView)view.findViewById(ViewIds.nameText);
    name.setText(cursor.getString(5));
    
    TextView label = (TextView)view.findViewById(ViewIds.labelText);
    int type = cursor.getInt(2);
    String typeLabel = cursor.getString(4);
    // The numeric type from column 2 and the custom label from column 4 are passed to
    // accessor.getTypeLabel to get the text shown.
    CharSequence phoneType = accessor.getTypeLabel(this.context, type, typeLabel);
    label.setText(phoneType);
    
    TextView phone = (TextView)view.findViewById(ViewIds.numberText);
    String number = cursor.getString(3);
    phone.setText("(" + number + ")");
  }

  @Override
  public final CharSequence convertToString(Cursor cursor) {
    String name = cursor.getString(5);
    int type = cursor.getInt(2);
    String number = cursor.getString(3).trim();
    String label = cursor.getString(4);

    CharSequence displayLabel = accessor.getTypeLabel(context, type, label);

    // A blank number yields the empty string with no annotations.
    if (number.length() == 0) {
      return number;
    }

    // Commas become spaces, so "Doe, Jane" becomes "Doe Jane" and is not split into two recipients
    // by a tokenizer that treats commas as separators.
    String displayName = (name == null) ? "" : name.replace(", ", " ").replace(",", " ");
    String address = RecipientFormatter.formatAddress(displayName, number);
    SpannableString out = new SpannableString(address);
    int len = out.length();
    // The name annotation falls back to the number when the contact has no display name.
    if (!TextUtils.isEmpty(displayName)) {
      out.setSpan(new Annotation("name", displayName), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    } else {
      out.setSpan(new Annotation("name", number), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    // Every annotation spans the whole address, so code reading the field later can recover the
    // row's data from these spans.
    out.setSpan(new Annotation("person_id", cursor.getString(1)), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    out.setSpan(new Annotation("label", displayLabel.toString()), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    out.setSpan(new Annotation("number", (number)), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return out;
  }

  @Override
  public final Cursor runQueryOnBackgroundThread(CharSequence constraint) {
    return accessor.queryPhones(constraint, resolver);
  }
}
