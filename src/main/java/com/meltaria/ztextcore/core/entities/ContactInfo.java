/*
 * Holds one contact's identity, key and display state and lets it travel between Android
 * components as a Parcelable. Callers fill it through setters, and the setters for name, number
 * and email turn null into an empty string. writeToParcel and the private Parcel constructor copy
 * only the row id, name, number, email and selected flag, in that order. Every other field of an
 * unparcelled copy falls back to its declared default, so key and flag data must be set again
 * after a trip through a Parcel.
 */
package com.meltaria.ztextcore.core.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.meltaria.ztextcore.core.MmsApp;

public class ContactInfo
        implements Parcelable
{
    private static final String TAG = ContactInfo.class.getName();

    /**
     * Lets the framework rebuild instances. createFromParcel hands the parcel to the private
     * constructor, and newArray returns an array of the requested size with null slots.
     */
    public static final Creator CREATOR = new Creator()
    {
        @Override
        public final Object createFromParcel(final Parcel in)
        {
            return new ContactInfo(in);
        }

        @Override
        public final Object[] newArray(final int size)
        {
            return new ContactInfo[size];
        }
    };

    private int     rowId = 0;
    private String  name = "";
    private String  number = "";
    private String  email = "";
    /**
     * These three key-related strings start as "Unknown", while name, number and email start
     * empty. Their setters store whatever they get, null included.
     */
    private String  distinguishedName = "Unknown";
    private String  keyFingerprint = "Unknown";
    private String signingKeyId = "Unknown";
    private boolean keyAvailable = false;
    private boolean blocked = false;
    private boolean encryptionEnabled = false;
    private boolean signingEnabled = false;
    private boolean muted = false;
    private boolean favorite = false;
    private boolean selected = false;

    public ContactInfo()
    {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: an int, three strings, then one
     * byte. Changing either side alone shifts every later read. A byte of 1 becomes true, and any
     * other value becomes false.
     */
    private ContactInfo(final Parcel in)
    {
        this.rowId = in.readInt();
        this.name = in.readString();
        this.number = in.readString();
        this.email = in.readString();
        this.selected = in.readByte() == 1;
    }

    public final void setRowId(final int rowId)
    {
        this.rowId = rowId;
    }

    public final void setName(final String name)
    {
        if (name != null)
        {
            this.name = name;
        } else
        {
            this.name = "";
        }
    }

    public final String getName() {
        return name;
    }

    /**
     * A non-null number is passed through MmsApp.normalizePhoneNumber before it is stored, so
     * getNumber may not return the raw input. Null skips that call and stores an empty string.
     */
    public final void setNumber(String number)
    {
        if (number != null)
        {
            number = MmsApp.normalizePhoneNumber(number);
            this.number = number;
        } else
        {
            this.number = "";
        }
    }

    public final String getNumber()
    {
        return number;
    }

    public final void setEmail(String email)
    {
        if (email != null)
        {
            this.email = email;
        } else
        {
            this.email = "";
        }
    }

    public final String getEmail()
    {
        return email;
    }

    public final void setDistinguishedName(final String distinguishedName)
    {
        this.distinguishedName = distinguishedName;
    }

    public final String getDistinguishedName() {
        return distinguishedName;
    }

    public final void setKeyFingerprint(final String keyFingerprint)
    {
        this.keyFingerprint = keyFingerprint;
    }

    public final String getKeyFingerprint() {
        return keyFingerprint;
    }

    public final void setSigningKeyId(final String signingKeyId)
    {
        this.signingKeyId = signingKeyId;
    }

    public final boolean isKeyAvailable() {
        return keyAvailable;
    }

    public final void setKeyAvailable(final boolean keyAvailable)
    {
        this.keyAvailable = keyAvailable;
    }

    public final boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }

    public final void setEncryptionEnabled(final boolean encryptionEnabled)
    {
        this.encryptionEnabled = encryptionEnabled;
    }

    public final boolean isSigningEnabled() {
        return signingEnabled;
    }

    public final void setSigningEnabled(final boolean signingEnabled)
    {
        this.signingEnabled = signingEnabled;
    }

    public final void setMuted(final boolean muted)
    {
        this.muted = muted;
    }

    public final void setFavorite(final boolean favorite)
    {
        this.favorite = favorite;
    }

    public final void setSelected(final boolean selected)
    {
        this.selected = selected;
    }

    public final boolean isSelected() {
        return selected;
    }

    /**
     * Returns 0 because the parcel written below holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Lists the row id, name, number, email, distinguished name, key fingerprint and selected
     * flag, one per line. signingKeyId and the other flags are left out.
     */
    @Override
    public String toString() {
        String newline = "\n";
        String rowIdText = "rowId=" + rowId + "," + newline;
        String nameText = "name=" + name + "," + newline;
        String numberText = "number=" + number + "," + newline;
        String emailText = "email=" + email + "," + newline;
        String distinguishedNameText = "distinguishedName=" + distinguishedName + "," + newline;
        String keyFingerprintText = "keyFingerprint=" + keyFingerprint + "," + newline;
        String selectedText = "selected=" + selected;
        return "ContactInfo: " + newline
                + rowIdText
                + nameText
                + numberText
                + emailText
                + distinguishedNameText
                + keyFingerprintText
                + selectedText;
    }

    /**
     * Writes the five parcelled fields in an order that must match the Parcel constructor above.
     * selected travels as a single byte, 1 or 0.
     */
    @Override
    public void writeToParcel(final Parcel out, final int flags)
    {
        out.writeInt(rowId);
        out.writeString(name);
        out.writeString(number);
        out.writeString(email);
        out.writeByte((byte)(selected ? 1 : 0));
    }
}
