package com.meltaria.ztextcore.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Responsible for managing access
 * to the database. All access to the db should defer to 
 * this helper/manager class. This is a non-singleton instance
 * and should generally be instantiated directly.
 */
public class DatabaseManager {

    @SuppressWarnings("unused")
	private static final String logTag  = DatabaseManager.class.getSimpleName();
    /**
     * Static, so every instance shares this single monitor; the methods here never take it
     * themselves.
     */
    public static final Object lock = new Object(); // shared by all database manager instances
    private SQLiteDatabase database;
    private DatabaseHelper databaseHelper;
               
    /**
     * Opens a writable database.
     * 
     * @param context the context to open the database with
     * @return this instance
     */
    public final DatabaseManager open(Context context) {
        // open must run before getDatabase, which returns null until then, and before close, which
        // uses the helper created here.
        databaseHelper = new DatabaseHelper(context);
        database = databaseHelper.getWritableDatabase();
        return this;
    }
    
    /**
     * Closes the db connection.
     */
    public final void close() {
        // Closing the helper also closes the database that getDatabase handed out.
        databaseHelper.close();
    }

    /**
     * Returns the db.
     * 
     * @return the sqlite db instance
     */
    public final SQLiteDatabase getDatabase() {
        return database;
    }    
}
