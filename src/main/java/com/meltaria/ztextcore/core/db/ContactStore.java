/*
 * Reads and writes the contactinfo table, keyed in practice by phone number, and reads the device
 * owner's profile from the Android contacts provider. Every table method takes an opened
 * DatabaseManager and uses its database directly; findContactId is the shared lookup that
 * clearReceivedKeys and saveContact use to choose between touching an existing row and inserting
 * one. Row flags are stored as integers 0 or 1 and become ContactInfo booleans in the query
 * methods. loadProfile and getProfilePhoneNumber query the same profile data rows and differ only
 * in which values they keep.
 */
package com.meltaria.ztextcore.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;

import com.meltaria.ztextcore.core.entities.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the contact store. The contact store is a persistent location
 * where contact information is stored.
 */
public class ContactStore{

	@SuppressWarnings("unused")
	private static final String logTag = ContactStore.class.getName();

	private ContactStore(){
	}
	
	
    /**
     * A null where clause makes update touch every row, so this resets encrypt_key_sent to 0 for
     * all contacts and returns how many rows changed.
     */
    public static int clearEncryptKeySent(DatabaseManager databaseManager) {

        SQLiteDatabase db = databaseManager.getDatabase();
        ContentValues values = new ContentValues();

		values.put("encrypt_key_sent", 0);
	
        String where = null;
        return db.update("contactinfo", values, where, null);
    }	

    /**
     * Returns the number of rows updated: 0 when the number has no contact, otherwise the result
     * of updating the one row findContactId picked; a null number throws before any query.
     */
    public static int clearReceivedKeys(DatabaseManager databaseManager, String phoneNumber){
    	int out = 0;
        if ( phoneNumber == null )
            throw new NullPointerException ( "Passed in a null phonenumber" );

        SQLiteDatabase db = databaseManager.getDatabase();
        int id = findContactId(databaseManager, phoneNumber);

        if(id != -1){
            ContentValues values = new ContentValues();

    		values.put("encrypt_key_received", 0);
    		values.put("sign_key_received", 0);
        	
        	// The id comes from the database as an int, so plain concatenation gives a clause such
        	// as "_id=7".
        	String where = "_id=" + id;
            out = db.update("contactinfo", values, where, null);


        }
    	
    	return out;
    }
    
    
    /**
     * Inserts a row for an unknown number or merges into the existing one. The return value
     * differs by path: -1 for a null number, the new row id from insert, or the count of rows
     * updated.
     */
    public static long saveContact(DatabaseManager databaseManager, String name,
                                   String phoneNumber, boolean encryptKeySent,
                                   boolean encryptKeyReceived, boolean signKeyReceived) {
    	
    	// no phone number provided -- unable to save
    	if(phoneNumber == null){
    		// The number column is declared not null and is the lookup key, so nothing is written
    		// and -1 is returned.
    		return -1;
    	}
    	
    	long out;
    	
        // check if we have a phone number present in the database
        int id = findContactId(databaseManager, phoneNumber);

        // if a phone entry is not present then add the contact info
        if ( id  == -1) {

            SQLiteDatabase db = databaseManager.getDatabase();
            ContentValues values = new ContentValues();
            if ( name != null ) 
                values.put("name",  name);
            
            values.put("number",          phoneNumber);
            // New rows start with sign_key_sent, encrypt_status and sign_status at 0; each boolean
            // argument is stored as 1 or 0.
            values.put("encrypt_key_sent",     encryptKeySent ? 1 : 0);
            values.put("sign_key_sent",        0);
            values.put("encrypt_key_received", encryptKeyReceived ? 1 : 0);
            values.put("sign_key_received",    signKeyReceived ? 1 : 0);
            values.put("encrypt_status",      0);
            values.put("sign_status",         0);

            // insert returns the new row id, or -1 if the row could not be written.
            out = db.insert("contactinfo", null, values);
            
        }
        else {
            
            // On update, flags are only raised: a false argument leaves a stored 1 in place, and a
            // null name keeps the stored name. The unchanged number keeps the values from being
            // empty, which update rejects.
            ContentValues values = new ContentValues();
            values.put("number", phoneNumber);
            
            if ( name != null ) 
                values.put("name", name);
            
            if ( encryptKeySent )
                values.put("encrypt_key_sent", 1);
            
            if ( encryptKeyReceived )
                values.put("encrypt_key_received", 1);

            if ( signKeyReceived )
                values.put("sign_key_received", 1);

            // update returns the count of rows changed, widened to long here; normally 1, since
            // the id came from findContactId.
            out = databaseManager.getDatabase().update("contactinfo", values, 
            		"_id=" + id, null);
        }
        
        return out;
    }

    /**
     * Loads the profile information from the shared user
     * account information that is stored in the phone.
     *
     * @return the contact information for the profile -- its fields
     *  stay unset if no information is available
     */
    @SuppressWarnings("deprecation")
    public static ContactInfo loadProfile(Context context){
        // Column indices used below follow this order: 0 display name, 3 given name, 4 email data
        // and 7 MIME type; the primary flag appears twice, at 1 and 5.
        String[] projection = new String[] {
                StructuredName.DISPLAY_NAME,
                Email.IS_PRIMARY,
                StructuredName.FAMILY_NAME,
                StructuredName.GIVEN_NAME,
                Email.DATA,
                Email.IS_PRIMARY,
                Photo.PHOTO_URI,
                ContactsContract.Data.MIMETYPE
        };


        Uri profileUri = Uri.withAppendedPath(
                ContactsContract.Profile.CONTENT_URI, Contacts.Data.CONTENT_DIRECTORY);

        // Only email, structured name, phone and photo rows come back, primary rows first because
        // of IS_PRIMARY DESC.
        Cursor cursor =  context.getContentResolver().query(profileUri, projection,
                ContactsContract.Data.MIMETYPE + "=? OR "
                        + ContactsContract.Data.MIMETYPE + "=? OR "
                        + ContactsContract.Data.MIMETYPE + "=? OR "
                        + ContactsContract.Data.MIMETYPE + "=?",
                new String[] {
                        Email.CONTENT_ITEM_TYPE,
                        StructuredName.CONTENT_ITEM_TYPE,
                        Phone.CONTENT_ITEM_TYPE,
                        Photo.CONTENT_ITEM_TYPE
                },
                Contacts.Data.IS_PRIMARY + " DESC");

        ContactInfo out = new ContactInfo();
        // The setter for a kind runs once per matching row in cursor order, so with several email
        // rows the last one read is passed last; photo rows match the query but no branch handles
        // them.
        while (cursor.moveToNext()) {
            String mimeType =   cursor.getString(7);
            if(mimeType.equals (Email.CONTENT_ITEM_TYPE)){
                out.setEmail(cursor.getString(0));
            }
            else if(mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)){
                out.setName(cursor.getString(3));
            }
            else if(mimeType.equals( Phone.CONTENT_ITEM_TYPE)){
                out.setNumber(cursor.getString(4));
            }

        }


        cursor.close();
        return out;
    }
    
    
    /**
     * Returns an empty ContactInfo, not null, when no row has this number; only the first matching
     * row is read.
     */
    public static ContactInfo findByNumber(DatabaseManager databaseManager, String phoneNumber) {

        String[] columns = { "_id", "name", "number",
                             "encrypt_key_sent",
                             "encrypt_key_received", "encrypt_status",
                             "sign_status"};

        String selection = "number = ?";
        String[] args    = {phoneNumber};
        
        // The number is passed as a bound argument, so it is matched exactly as text.
        Cursor c = databaseManager.getDatabase().query("contactinfo", columns, selection, 
        		args, null, null, null);
        
		ContactInfo out = new ContactInfo();
		
        if ( c != null ) {
            
            c.moveToFirst();
            
            // On an empty cursor moveToFirst fails and leaves the position equal to the count, 0,
            // so 0 < 0 is false and no fields are set.
            if(c.getPosition() < c.getCount()){
                int rowId = c.getInt (c.getColumnIndexOrThrow ("_id"));
                String name = c.getString(c.getColumnIndexOrThrow("name"));
                String number = c.getString(c.getColumnIndexOrThrow("number"));
                int encryptKeySent = c.getInt(c.getColumnIndex("encrypt_key_sent"));
                int encryptKeyReceived = c.getInt(c.getColumnIndex("encrypt_key_received"));
                int isMuted = c.getInt(c.getColumnIndex("encrypt_status"));
                int isStarred = c.getInt(c.getColumnIndex("sign_status"));

                out.setRowId(rowId);
                out.setName(name);
                out.setNumber(number);
                // The columns map to ContactInfo as read: encrypt_key_sent to key available,
                // encrypt_key_received to encryption enabled, encrypt_status to muted and
                // sign_status to favorite, each true only for the value 1.
                out.setKeyAvailable(encryptKeySent == 1  ? true : false);
                out.setEncryptionEnabled(encryptKeyReceived == 1 ? true : false);
                out.setMuted(isMuted == 1 ? true : false);
                out.setFavorite(isStarred == 1 ? true : false);
            }

            c.close();
            
        }
        return out;
    } // findByNumber
    
    /**
     * Prefers the line number reported by TelephonyManager; only when that is null or empty does
     * it query the profile data rows and use column 4 of the last phone row read. With no phone
     * row, the null or empty value from TelephonyManager is returned.
     */
    public static String getProfilePhoneNumber(Context context) {

        TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber;
        phoneNumber = tMgr.getLine1Number();
        
        if(phoneNumber == null || phoneNumber.length() == 0){
            String[] projection = new String[] {
                    StructuredName.DISPLAY_NAME,
                    Email.IS_PRIMARY,
                    StructuredName.FAMILY_NAME,
                    StructuredName.GIVEN_NAME,
                    Email.DATA,
                    Email.IS_PRIMARY,
                    Photo.PHOTO_URI,
                    ContactsContract.Data.MIMETYPE
            };
            Uri profileUri = Uri.withAppendedPath(
                    ContactsContract.Profile.CONTENT_URI, Contacts.Data.CONTENT_DIRECTORY);

            Cursor cursor =  context.getContentResolver().query(profileUri, projection,
                    ContactsContract.Data.MIMETYPE + "=? OR "
                            + ContactsContract.Data.MIMETYPE + "=? OR "
                            + ContactsContract.Data.MIMETYPE + "=? OR "
                            + ContactsContract.Data.MIMETYPE + "=?",
                    new String[] {
                            Email.CONTENT_ITEM_TYPE,
                            StructuredName.CONTENT_ITEM_TYPE,
                            Phone.CONTENT_ITEM_TYPE,
                            Photo.CONTENT_ITEM_TYPE
                    },
                    Contacts.Data.IS_PRIMARY + " DESC");


            while (cursor.moveToNext()) {
                String mimeType =   cursor.getString(7);
                 if(mimeType.equals(Phone.CONTENT_ITEM_TYPE)){
                    phoneNumber = cursor.getString(4);
                }

            }


            cursor.close();

        }

    	return phoneNumber;
    }

    /**
     * A null where clause deletes every row in contactinfo.
     */
    public static void deleteAll(DatabaseManager dbManager) {
        dbManager.getDatabase().delete("contactinfo", null, null);
    }
    
    /**
     * Returns the _id of the first row whose number matches exactly, or -1 when none does; callers
     * treat -1 as not found.
     */
    private static int findContactId(DatabaseManager databaseManager, String phoneNumber) {
        int out = -1; // -1 when no contact is found

        String[] columns = { "_id", "name", "number" };

        String selection = "number = ?";
        String[] args    = { phoneNumber };

        Cursor c = databaseManager.getDatabase().query("contactinfo",
        		columns, selection, args, null, null, null);

        if ( c != null ) {

            c.moveToFirst();

            if ( c.getPosition() < c.getCount() )
                out = c.getInt(c.getColumnIndexOrThrow("_id"));

            c.close();

        }

        return out;
    }

    /**
     * Returns a raw List of ContactInfo for contacts whose encrypt_key_sent is 1, sorted by name
     * ascending, where SQLite puts NULL names first; the list is empty when none match.
     */
    public static List getEncryptKeyContacts(DatabaseManager databaseManager) {
    	
        SQLiteDatabase db = databaseManager.getDatabase();
        
        List out = new ArrayList();
        final String what[] = { "_id", "name", "number",
                                "encrypt_key_sent"  };

        final String where = "encrypt_key_sent=1";

        Cursor result = db.query("contactinfo",
                what, where, null, null, null,
                "name ASC");


        if ( result != null ) {
            result.moveToFirst();

            // Walks the cursor until the position reaches the count, moving forward at the end of
            // each pass; without moveToNext the loop would never end.
            while ( result.getPosition() < result.getCount() ) {

                int rowId = result.getInt(result.getColumnIndexOrThrow("_id"));
                String name    = result.getString(result.getColumnIndexOrThrow("name"));
                String number  = result.getString(result.getColumnIndexOrThrow("number"));
                int encryptKeySent   = result.getInt(result.getColumnIndexOrThrow("encrypt_key_sent"));

                ContactInfo ci = new ContactInfo();
                ci.setRowId(rowId);
                ci.setName(name);
                ci.setNumber(number);
                // The where clause already requires encrypt_key_sent=1, so this is true for every
                // row returned.
                ci.setKeyAvailable(encryptKeySent == 1);
                out.add (ci);

                result.moveToNext();
            }

            result.close();
        }

        return out;
    }
	
    /**
     * Returns contacts that have either received flag set; encryption enabled and signing enabled
     * come from encrypt_key_received and sign_key_received, so at least one of the two is true for
     * each entry.
     */
    public static List getKeyReceivedContacts(DatabaseManager databaseManager) {
    	
        SQLiteDatabase db = databaseManager.getDatabase();
        List out = new ArrayList();
        final String what[] = { "_id", "name", "number",
                                "encrypt_key_received", "sign_key_received"  };

        final String where = "encrypt_key_received=1 OR sign_key_received=1";

        Cursor cursor =
        	db.query("contactinfo", what, where, null, null, null,
                "name ASC");
        if ( cursor != null ) {
            cursor.moveToFirst();
            while ( cursor.getPosition() < cursor.getCount() ) {
                int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                String name    = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String number  = cursor.getString(cursor.getColumnIndexOrThrow("number"));
                int encryptKeyReceived   = cursor.getInt(cursor.getColumnIndexOrThrow("encrypt_key_received"));
                int signKeyReceived   = cursor.getInt(cursor.getColumnIndexOrThrow("sign_key_received"));

                ContactInfo ci = new ContactInfo();
                ci.setRowId(rowId);
                ci.setName(name);
                ci.setNumber(number);
                ci.setEncryptionEnabled(encryptKeyReceived == 1  ? true : false);
                ci.setSigningEnabled(signKeyReceived == 1 ? true : false );
                out.add(ci);

                cursor.moveToNext();
            }
            cursor.close();
        }

        return out;
    }

}
