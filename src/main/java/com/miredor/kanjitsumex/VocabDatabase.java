/*
 * Reads vocabulary rows from table v of vocab.db, selected by column i_id. One instance per
 * process comes from getInstance. Version 122 with setForcedUpgrade makes SQLiteAssetHelper
 * replace the stored copy from assets when the version changes, instead of running upgrade
 * scripts.
 */
package com.miredor.kanjitsumex;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VocabDatabase extends com.readystatesoftware.sqliteasset.SQLiteAssetHelper {
    private static VocabDatabase instance;

    private VocabDatabase(Context context) {
        super(context, "vocab.db", null, 122);
        setForcedUpgrade();
    }

    public static VocabDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new VocabDatabase((context.getApplicationContext()));
        }
        return instance;
    }

    /**
     * Number of rows for this i_id, 0 when there are none.
     */
    public int countVocab(int id) {
        Cursor cursor = instance.getReadableDatabase().rawQuery("select count(rowid) from v where i_id = ?", new String[]{Integer.toString(id)});
        cursor.moveToFirst();
        int count = 0;
        if (!cursor.isAfterLast()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Turns each matching row into a map with keys binaryK, binaryY and binaryM, holding columns
     * k, y and m. A NULL column becomes an empty string, so callers never see null values. Rows
     * come in SQLite's order, as there is no order by, and the list is empty when nothing matches.
     */
    public List<HashMap<String, String>> getVocabEntries(int id) {

        Cursor cursor = instance.getReadableDatabase().rawQuery("select k, y, m  from v where i_id = ?", new String[]{String.valueOf(id)});
        cursor.moveToFirst();

        List<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
        while (!cursor.isAfterLast()) {
            String k = "";
            if (cursor.getString(0) != null) {
                k = cursor.getString(0);
            }
            String y = "";
            if (cursor.getString(1) != null) {
                y = cursor.getString(1);
            }
            String m = "";
            if (cursor.getString(2) != null) {
                m = cursor.getString(2);
            }

            HashMap<String, String> entry = new HashMap<String, String>();
            entry.put("binaryK", k);
            entry.put("binaryY", y);
            entry.put("binaryM", m);
            entries.add(entry);
            cursor.moveToNext();
        }
        cursor.close();

        return entries;
    }


}
