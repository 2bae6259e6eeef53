package com.ts.mms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.meltaria.ztextcore.core.ConstantsLoader;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the PDU files of the MMS being sent or downloaded, kept in the cache dir by name, to the
 * device's MMS service: it reads a send request from here and writes a retrieved message here.
 */
public final class MmsFileProvider extends ContentProvider {

  /** The content URI of the named PDU file. */
  public static Uri getUri(String name) {
    return new Uri.Builder().scheme("content").authority(ConstantsLoader.getConstants().getAuthority())
        .appendPath(name).build();
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // parseMode turns a mode string such as "r" or "w" into open flags. A file that cannot be
    // opened throws FileNotFoundException to the caller.
    return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
        ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
