/*
 * Opens the app's SQLite database once per instance and gives subclasses a read handle and a write
 * handle through two accessors.
 */
package com.velneto.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class BaseDao {

    private DbOpenHelper dbHelper;
    private SQLiteDatabase mDbReadHelper;
    private SQLiteDatabase mDbWriteHelper;

    protected BaseDao(Context context) {
        // The database name and version 1 are fixed here. Creating any subclass can therefore
        // create the file and run DbOpenHelper.onCreate.
        dbHelper = new DbOpenHelper(context, "db_easyway_wicsg", null, 1);
        mDbReadHelper = dbHelper.getReadableDatabase();
        mDbWriteHelper = dbHelper.getWritableDatabase();

    }

    protected SQLiteDatabase getReadDb() {
        return mDbReadHelper;
    }

    protected SQLiteDatabase getWriteDb() {
        return mDbWriteHelper;
    }



}
