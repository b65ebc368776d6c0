/*
 * Creates the login-user table when the database is first made.
 */
package com.velneto.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {

    public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // C_ID is assigned by AUTOINCREMENT, and LoginUserDao sorts by C_UPDATE_TIME to find the
        // newest user.
        db.execSQL("CREATE TABLE IF NOT EXISTS DB_LoginUser (C_ID INTEGER PRIMARY KEY AUTOINCREMENT,C_NAME VARCHAR,C_MOBILE VARCHAR,C_UPDATE_TIME LONG )");
    }

    /**
     * Nothing runs here. BaseDao opens version 1, so this method is reached only if that number is
     * raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
