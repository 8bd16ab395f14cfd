/*
 * Stores a per-question flag in a one-table SQLite file through a single, lazily created helper.
 * setRewarded writes the flag and isRewarded reads it back. A missing row and any value other than
 * 1 both read as false.
 */
package com.miredor.kanjitsumex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps which questions were rewarded (their bonus words unlocked by an ad) in the reward table
 * of ad.db, keyed by ref_question_id.
 */
public class AdDatabase extends SQLiteOpenHelper {
    /**
     * Created by the first getInstance call, and reused by every later call whatever context that
     * call passes.
     */
    private static AdDatabase instance;

    private AdDatabase(Context context) {
        super(context, "ad.db", null, 1);
    }

    public static AdDatabase getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the shared helper does not hold an activity.
            instance = new AdDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table reward(ref_question_id integer primary key, rewarded integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isRewarded(int id) {
        Cursor cursor = getReadableDatabase().rawQuery("select rewarded from reward where ref_question_id = ?",
                new String[]{Integer.toString(id)});
        // moveToFirst is false when the question has no row, so the result is false without
        // reading a column.
        boolean rewarded = cursor.moveToFirst() && cursor.getInt(0) == 1;
        cursor.close();
        return rewarded;
    }

    public void setRewarded(int rewarded, int id) {
        // "insert or replace" on the primary key makes a second call for the same id overwrite the
        // earlier flag instead of adding a row.
        getWritableDatabase().execSQL("insert or replace into reward(ref_question_id, rewarded) values(?, ?)",
                new Object[]{id, rewarded});
    }
}
