/*
 * Stores, finds, updates and deletes saved login users in the DB_LoginUser table through one
 * shared instance. Every read goes through readUsers, which turns cursor rows into LoginUser
 * objects. Each caller closes its cursor afterwards.
 */
package com.velneto.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velneto.app.bean.custom.LoginUser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class LoginUserDao extends BaseDao {

    private static LoginUserDao mInstance;

    /**
     * The first call's context opens the database. Later calls return the same instance and do not
     * use their context.
     */
    public static LoginUserDao getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LoginUserDao(context);
        }
        return mInstance;
    }

    private LoginUserDao(Context context) {
        super(context);
    }

    /**
     * C_ID is left out, so SQLite assigns the next id. The single insert is wrapped in a
     * transaction and committed by setTransactionSuccessful before endTransaction.
     */
    public void insertUser(LoginUser user) {
        getWriteDb().beginTransaction();
        ContentValues cv = new ContentValues();
        cv.put("C_NAME", user.getName());
        cv.put("C_MOBILE", user.getMobile());
        cv.put("C_UPDATE_TIME", user.getUpdateTime());
        getWriteDb().insert("DB_LoginUser", null, cv);
        getWriteDb().setTransactionSuccessful();
        getWriteDb().endTransaction();

    }

    /**
     * The row is matched on C_ID. Writing C_ID into the values again keeps the id unchanged and
     * rewrites the other three columns.
     */
    public void updateUser(LoginUser user) {
        getWriteDb().beginTransaction();
        ContentValues cv = new ContentValues();
        cv.put("C_ID", user.getId());
        cv.put("C_NAME", user.getName());
        cv.put("C_MOBILE", user.getMobile());
        cv.put("C_UPDATE_TIME", user.getUpdateTime());
        String where = "C_ID=?";
        String[] whereArgs = {String.valueOf(user.getId())};
        getWriteDb().update("DB_LoginUser", cv, where, whereArgs);
        getWriteDb().setTransactionSuccessful();
        getWriteDb().endTransaction();
    }

    public LoginUser findUserByName(String userName) {
        // MessageFormat fills in the table and column names, giving "SELECT * FROM DB_LoginUser
        // WHERE C_NAME=?". The name itself is bound as an argument.
        String sql = MessageFormat.format("SELECT * FROM {0} WHERE {1}=?", "DB_LoginUser", "C_NAME");
        // For a null userName, String.valueOf yields the text "null", so a row literally named
        // that would match.
        Cursor cursor = getReadDb().rawQuery(sql, new String[]{String.valueOf(userName)});
        List<LoginUser> list = readUsers(cursor);
        cursor.close();
        LoginUser user = null;
        // When names repeat, the first row the query returns is used. No match gives null.
        if (list != null && list.size() != 0) {
            user = list.get(0);
        }
        return user;
    }

    public int deleteUser(LoginUser user) {
        int result;
        String where = "C_ID=?";
        String[] whereArgs = {String.valueOf(user.getId())};
        // Returns the number of deleted rows, 0 when no row has that id. Unlike insert and update,
        // this runs without an explicit transaction.
        result = getWriteDb().delete("DB_LoginUser", where, whereArgs);
        return result;
    }

    public List<LoginUser> findAllUsers() {
        // Newest C_UPDATE_TIME comes first, so index 0 is the most recently saved user.
        String sql = MessageFormat.format("SELECT * FROM {0} ORDER BY {1} DESC", "DB_LoginUser", "C_UPDATE_TIME");
        Cursor cursor = getReadDb().rawQuery(sql, null);
        List<LoginUser> users = readUsers(cursor);
        cursor.close();
        return users;
    }

    /**
     * Reads from the cursor's current position to its end. An empty cursor gives an empty list,
     * never null.
     */
    private List<LoginUser> readUsers(Cursor cursor) {
        List<LoginUser> users = new ArrayList<LoginUser>();
        while (cursor.moveToNext()) {
            LoginUser item = new LoginUser();
            item.setId(cursor.getInt(cursor.getColumnIndex("C_ID")));
            item.setName(cursor.getString(cursor.getColumnIndex("C_NAME")));
            item.setMobile(cursor.getString(cursor.getColumnIndex("C_MOBILE")));
            item.setUpdateTime(cursor.getLong(cursor.getColumnIndex("C_UPDATE_TIME")));
            users.add(item);
        }
        return users;
    }
}
