/*
 * Reads an MMS's image and text from a PduBody. load parses a message's raw PDU once, caching the
 * result under the message id in PduCache, and wraps its body. getImage decodes the first image
 * part and keeps the bitmap in PartCache under that part, so later calls reuse it. getText joins
 * the plain-text parts.
 */
package com.ts.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.mms.ContentType;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPart;
import com.ts.mms.PartCache;
import com.ts.mms.PduCache;

import java.nio.charset.StandardCharsets;

/**
 * The parts of an MMS, the body of its PDU: an image to show and its text. A message's PDU is
 * parsed once and kept in PduCache, a decoded image in PartCache.
 */
public final class Slideshow {
  private final PduBody body;

  public Slideshow(PduBody body) {
    this.body = body;
  }

  /**
   * The slideshow of the message's stored PDU (a send request or a retrieved message); empty while
   * it has none, as during a download.
   */
  public static Slideshow load(long messageId, byte[] pdu) {
    // The cache is consulted first, so a second load with the same id skips parsing even when
    // other bytes are passed.
    MultimediaMessagePdu parsed = (MultimediaMessagePdu) PduCache.get(messageId);
    if (parsed == null && pdu != null) {
      parsed = (MultimediaMessagePdu) new PduParser(pdu, false).parse();
      PduCache.put(messageId, parsed);
    }
    // Without a PDU the body is empty, so getImage gives null and getText gives an empty string.
    return new Slideshow(parsed == null ? new PduBody() : parsed.getBody());
  }

  /** The first image, decoded; null when there is none. */
  public Bitmap getImage() {
    for (int i = 0; i < body.getPartsNum(); i++) {
      PduPart part = body.getPart(i);
      // Only the first part whose content type starts with "image/" is used; later images are
      // ignored.
      if (new String(part.getContentType()).startsWith("image/")) {
        Bitmap bitmap = (Bitmap) PartCache.get(part);
        if (bitmap == null) {
          bitmap = BitmapFactory.decodeByteArray(part.getData(), 0, part.getData().length);
          PartCache.put(part, bitmap);
        }
        return bitmap;
      }
    }
    return null;
  }

  /** The plain-text parts, read as UTF-8, one after another. */
  public String getText() {
    StringBuilder text = new StringBuilder();
    // Parts are read in body order and joined with no separator, so text parts "Hi " and "there"
    // give "Hi there".
    for (int i = 0; i < body.getPartsNum(); i++) {
      PduPart part = body.getPart(i);
      if (ContentType.TEXT_PLAIN.equals(new String(part.getContentType()))) {
        text.append(new String(part.getData(), StandardCharsets.UTF_8));
      }
    }
    return text.toString();
  }
}
