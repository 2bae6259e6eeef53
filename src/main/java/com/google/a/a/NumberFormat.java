/*
 * Holds one phone number formatting rule and moves it through a stream. The rule has a pattern, a
 * format, a list of leading-digits patterns, an optional national prefix rule, an optional
 * domestic carrier code rule and a national-prefix-optional flag, and each value has a presence
 * flag. The getters return the stored values as they are. writeExternal and readExternal must stay
 * mirror images of each other, because a field written out of step shifts every later read.
 */
package com.google.a.a;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * The read and write order must match exactly: pattern, format, a count and that many strings,
 * flagged nationalPrefixFormattingRule, flagged domesticCarrierCodeFormattingRule, then
 * nationalPrefixOptionalWhenFormatting.
 */
public final class NumberFormat implements Externalizable {

  private boolean hasPattern;

  private String pattern = "";

  private boolean hasFormat;

  private String format = "";

  /**
   * The entries keep stream order. getLeadingDigitsPattern indexes straight into this list, so
   * valid indices run from 0 to leadingDigitsPatternSize() - 1, and any other index throws
   * IndexOutOfBoundsException.
   */
  private List<String> leadingDigitsPattern = new ArrayList<String>();

  /**
   * writeExternal writes nationalPrefixFormattingRule only when this flag is true, so a fresh
   * instance sends just a false flag and no string for the rule.
   */
  private boolean hasNationalPrefixFormattingRule;

  private String nationalPrefixFormattingRule = "";

  private boolean hasNationalPrefixOptionalWhenFormatting;

  private boolean nationalPrefixOptionalWhenFormatting = false;

  private boolean hasDomesticCarrierCodeFormattingRule;

  private String domesticCarrierCodeFormattingRule = "";


  public final String getPattern() {
    return pattern;
  }

  public final String getLeadingDigitsPattern(final int index) {
    return this.leadingDigitsPattern.get(index);
  }

  public final String getFormat() {
    return format;
  }

  public final int leadingDigitsPatternSize() {
    return leadingDigitsPattern.size();
  }

  public final String getNationalPrefixFormattingRule() {
    return nationalPrefixFormattingRule;
  }

  public final boolean getNationalPrefixOptionalWhenFormatting() {
    return nationalPrefixOptionalWhenFormatting;
  }

  @Override
  public final void readExternal(final ObjectInput in) throws IOException {
    // Presence flags hasPattern, hasFormat and hasNationalPrefixOptionalWhenFormatting are set on
    // every read, because those values are always in the stream.
    this.pattern = in.readUTF();
    this.hasPattern = true;
    this.format = in.readUTF();
    this.hasFormat = true;
    // A zero or negative count reads no strings. Entries are appended to what leadingDigitsPattern
    // already holds.
    int count =  in.readInt();

    for (int index = 0; index < count; index++) {
      this.leadingDigitsPattern.add(in.readUTF());
    }

    // optional strings are preceded by a presence flag
    if (in.readBoolean()) {
      // The string is read only when the stream's flag is true. Otherwise the field keeps its
      // current value, which is the empty string on a fresh instance.
      this.nationalPrefixFormattingRule = in.readUTF();
      this.hasNationalPrefixFormattingRule = true;
    }

    if (in.readBoolean()) {
      this.domesticCarrierCodeFormattingRule = in.readUTF();
      this.hasDomesticCarrierCodeFormattingRule = true;
    }
    // nationalPrefixOptionalWhenFormatting is written unconditionally, and its presence flag is never
    // written.
    this.nationalPrefixOptionalWhenFormatting = in.readBoolean();
    this.hasNationalPrefixOptionalWhenFormatting = true;
  }

  @Override
  public final void writeExternal(final ObjectOutput out) throws IOException {
    // writeUTF throws UTFDataFormatException above 65535 encoded bytes.
    out.writeUTF(this.pattern);
    out.writeUTF(this.format);

    // The count comes from the list's size, so it always equals the number of strings written
    // next, and readExternal's loop consumes exactly those strings.
    int count = this.leadingDigitsPatternSize();
    // For example, two entries give writeInt(2) followed by two writeUTF calls.
    out.writeInt(count);

    for (int i = 0; i < count; i++) {
      out.writeUTF(this.leadingDigitsPattern.get(i));
    }

    // A false flag writes nothing more for nationalPrefixFormattingRule, which is the layout
    // readExternal expects.
    out.writeBoolean(this.hasNationalPrefixFormattingRule);

    if (this.hasNationalPrefixFormattingRule) {
      out.writeUTF(this.nationalPrefixFormattingRule);
    }

    out.writeBoolean(this.hasDomesticCarrierCodeFormattingRule);

    if (this.hasDomesticCarrierCodeFormattingRule) {
      out.writeUTF(this.domesticCarrierCodeFormattingRule);
    }

    // This is written last with no presence flag, matching the final readBoolean in readExternal.
    out.writeBoolean(this.nationalPrefixOptionalWhenFormatting);
  }
}
