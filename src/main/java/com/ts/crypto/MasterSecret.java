/*
 * A Parcelable with no fields that writes nothing into the parcel. Reading it back builds a new
 * empty instance, so only the object itself travels between screens.
 */
package com.ts.crypto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The session's master secret, handed from screen to screen under "master_secret".
 */
public final class MasterSecret implements Parcelable {
  public static final Creator<MasterSecret> CREATOR = new Creator<MasterSecret>() {
    public MasterSecret createFromParcel(Parcel in) {
      return new MasterSecret();
    }

    public MasterSecret[] newArray(int size) {
      return new MasterSecret[size];
    }
  };

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags) {
  }
}
