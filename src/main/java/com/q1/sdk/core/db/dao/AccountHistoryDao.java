/*
 * Keeps one row per account name with its last save time in a SQLite table, and lists the names
 * newest first. Every method opens a fresh helper on the SDK context, runs its one statement and
 * closes it, so no database stays open between calls. Saving an account already stored replaces
 * its row, which moves it to the top.
 */
package com.q1.sdk.core.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.internal.database.bean.AccountHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts logged in on this device, newest first, kept in SQLite.
 */
public class AccountHistoryDao {

    private static final String TABLE = "account_history";
    /**
     * Built lazily under the class lock in getInstance.
     */
    private static AccountHistoryDao instance;

    public static synchronized AccountHistoryDao getInstance() {
        if (instance == null) {
            instance = new AccountHistoryDao();
        }
        return instance;
    }

    /**
     * Opened per call on the SDK's current context.
     */
    private SQLiteOpenHelper open() {
        return new SQLiteOpenHelper(SdkInternal.getInstance().getContext(), "q1_account_history.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The account primary key makes a repeat save a conflict, which save resolves by
                // replacing the row.
                db.execSQL("CREATE TABLE " + TABLE + " (account TEXT PRIMARY KEY, time INTEGER)");
            }

            // open always passes version 1, so this is not called.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void save(String account) {
        SQLiteOpenHelper helper = open();
        ContentValues values = new ContentValues();
        values.put("account", account);
        // Milliseconds, used only to order getAll.
        values.put("time", System.currentTimeMillis());
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        helper.close();
    }

    public List<AccountHistory> getAll() {
        SQLiteOpenHelper helper = open();
        // Reads names only, newest first; e.g. saving a, then b, then a again lists a, b.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"account"}, null, null, null, null, "time DESC");
        List<AccountHistory> accounts = new ArrayList<>();
        while (cursor.moveToNext()) {
            accounts.add(new AccountHistory(cursor.getString(0)));
        }
        cursor.close();
        helper.close();
        return accounts;
    }

    public void delete(String account) {
        SQLiteOpenHelper helper = open();
        // A name that is not stored deletes no rows and raises no error.
        helper.getWritableDatabase().delete(TABLE, "account = ?", new String[]{account});
        helper.close();
    }
}
