/*
 * Wraps a SQLite table of saved bus stops, each stored with its name, number, a custom name, a
 * direction and its latitude and longitude as text. A caller must call open() before any other
 * method, because open() is what creates the helper and the writable handle that every query and
 * write uses; close() releases them again. The nested helper creates the table the first time the
 * database file is made and runs the upgrade step when the stored schema version is below the one
 * passed to it.
 */
package com.mivelin.winnipegbuslive.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivelin.winnipegbuslive.tools.MyLog;

public class SavedStopsDBAdapter {

    private final Context context;
    private DatabaseHelper databaseHelper;
    private SQLiteDatabase db;

    public SavedStopsDBAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns this so construction and opening can be chained; calling it again replaces the
     * previous helper and handle without closing them.
     */
    public SavedStopsDBAdapter open() {
        databaseHelper = new DatabaseHelper(context);
        db = databaseHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        databaseHelper.close();
    }

    /**
     * Every column is declared not null, so passing null for any argument makes the insert fail,
     * and SQLiteDatabase.insert then returns -1 instead of the new row id.
     */
    public long createStop(String stopName, String stopNumber, String customName, String stopDirection, String stopLat, String stopLon) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("stopname", stopName);
        initialValues.put("stopnumber", stopNumber);
        initialValues.put("customname", customName);
        initialValues.put("stopdirection", stopDirection);
        initialValues.put("stoplat", stopLat);
        initialValues.put("stoplon", stopLon);
        return db.insert("savedstops", null, initialValues);
    }

    public boolean deleteAllStops() {
        // using null for the WHERE clause permits deleting all rows
        return db.delete("savedstops", null, null) > 0;
    }

    /**
     * Returns true only if at least one row matched, so a stop number that was never saved gives
     * false; duplicate saves of the same number are all removed together.
     */
    public boolean deleteStopNumber(String stopNumber) {
        return db.delete("savedstops", "stopnumber=?", new String[]{String.valueOf(stopNumber)}) > 0;
    }

    public Cursor fetchAllStops() {
        return db.query("savedstops", new String[]{"_id", "stopname", "stopnumber",
                        "customname", "stopdirection", "stoplat", "stoplon"},
                null, null, null, null, null);
    }

    /**
     * Runs a distinct query for rows with this stop number and moves the cursor to the first row,
     * so a caller can read it at once after checking getCount() for zero. The caller owns the
     * returned cursor and must close it.
     */
    public Cursor isStopNumberSaved(String stopNumber) {
        Cursor mCursor =
                db.query(true, "savedstops", new String[]{"_id", "stopname", "stopnumber",
                                "customname", "stopdirection", "stoplat", "stoplon"},
                        "stopnumber=?", new String[]{String.valueOf(stopNumber)}, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Schema version 2: a database file created with a lower version makes
            // SQLiteOpenHelper call onUpgrade rather than onCreate.
            super(context, "mySavedStopsDB", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String DATABASE_CREATE = "create table savedstops ("
                    + "_id integer primary key autoincrement, "
                    + "stopname text not null, "
                    + "stopnumber text not null, "
                    + "customname text not null, "
                    + "stopdirection text not null, "
                    + "stoplat text not null, "
                    + "stoplon text not null);";
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            MyLog.w("SavedStopsDBAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS notes");
            onCreate(db);
        }

    }
}
