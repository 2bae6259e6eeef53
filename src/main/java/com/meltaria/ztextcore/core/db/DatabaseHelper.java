/*
 * Creates and versions the SQLite file behind DatabaseManager, holding two tables:
 * securemessageitem for stored signed or encrypted messages and contactinfo for per-number key and
 * status flags.
 */
package com.meltaria.ztextcore.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This is a helper class that assists in
 * opening, creating, and upgrading databases.
 */
final class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context cx) {
        
        // Version 2 is the schema onCreate builds; raising it makes SQLiteOpenHelper call
        // onUpgrade on existing installs.
        super(cx,  "secure_messenger_data", null, 2);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        
        db.execSQL("create table securemessageitem ( _id integer primary key autoincrement, msg_id text not null, box_id integer, message_date text not null, address text not null, type_signed_message integer, type_encrypted_message integer, x509_user_cert_saved integer, verified_message integer, message_hash text not null, core_message text not null );");
        db.execSQL("create table contactinfo ( _id integer primary key autoincrement, number text not null, name text, encrypt_key_sent integer, sign_key_sent integer, encrypt_key_received integer, sign_key_received integer, encrypt_status integer, sign_status integer);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only the step from 1 to 2 keeps data, by adding the six flag columns to contactinfo;
        // rows already present get NULL in them.
        if (oldVersion == 1 && newVersion == 2) {

            db.execSQL("ALTER TABLE contactinfo ADD COLUMN encrypt_key_sent INTEGER");

            db.execSQL("ALTER TABLE contactinfo ADD COLUMN sign_key_sent INTEGER");
            db.execSQL("ALTER TABLE contactinfo ADD COLUMN encrypt_key_received INTEGER");
            db.execSQL("ALTER TABLE contactinfo ADD COLUMN sign_key_received INTEGER");
            db.execSQL("ALTER TABLE contactinfo ADD COLUMN encrypt_status INTEGER");
            db.execSQL("ALTER TABLE contactinfo ADD COLUMN sign_status INTEGER");

    } else {

            // any other upgrade: drop and recreate the tables

            db.execSQL("DROP TABLE IF EXISTS contactinfo");
            db.execSQL("DROP TABLE IF EXISTS securemessageitem");
            // After both drops, onCreate rebuilds the tables empty, so every stored message and
            // contact is lost on this path.
            onCreate(db);
        }
    }
}
