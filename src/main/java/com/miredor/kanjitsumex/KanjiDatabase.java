/*
 * Gives read access to the kanjix table of a database that SQLiteAssetHelper ships in the app's
 * assets, through one process-wide instance obtained with getInstance. Callers can get all row ids
 * as a list or as a cursor, the number of entries, or a single row as a map of strings keyed by
 * column name. Every query goes through the static instance, which is the same object as this
 * because the constructor is private and only getInstance creates it.
 */
package com.miredor.kanjitsumex;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KanjiDatabase extends com.readystatesoftware.sqliteasset.SQLiteAssetHelper {
    private static KanjiDatabase instance = null;

    private KanjiDatabase(Context context) {
        // Version 186 is compared with the installed copy; with setForcedUpgrade, a higher version
        // makes the helper replace the local database with the asset copy instead of running
        // upgrade scripts.
        super(context, "kanjix.db", null, 186);
        setForcedUpgrade();
    }

    public static KanjiDatabase getInstance(Context context) {
        if(instance == null) {
            // The application context is kept so the singleton does not hold on to an activity.
            instance = new KanjiDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public Cursor getRowIdCursor() {
        // The rowid is aliased as _id because Android's CursorAdapter requires a column of that
        // name; the caller owns the returned cursor and must close it.
        String qs = "select rowid as _id from kanjix order by rowid";
        Cursor cursor = instance.getReadableDatabase().rawQuery(qs, null);
        return cursor;
    }

    /**
     * Returns an empty map when no row has that id; otherwise all six values are returned as
     * strings, with c, r and tc read as integers first, so a row with c = 3 yields "3".
     */
    public HashMap<String, String> getKanjiRow(int rowId) {
        String qs = "select rowid, q, a, c, r, tc from kanjix where rowid" +
                " = ?";
        Cursor cursor = instance.getReadableDatabase().rawQuery(qs, new String[] { Integer.toString(rowId) });

        cursor.moveToFirst();
        HashMap<String, String> row = new HashMap<String, String>();
        if(!cursor.isAfterLast()) {
            int rowIdReturned = cursor.getInt(0);
            String q = cursor.getString(1);
            String a = cursor.getString(2);
            int c = cursor.getInt(3);
            int r = cursor.getInt(4);
            int tc = cursor.getInt(5);
            row.put("rowid", Integer.toString(rowIdReturned));
            row.put("q", q);
            row.put("a", a);
            row.put("c", Integer.toString(c));
            row.put("r", Integer.toString(r));
            row.put("tc", Integer.toString(tc));
        }
        cursor.close();
        return row;
    }

    public int getKanjiCount() {
        // count(q) skips rows whose q is null, so the result can be lower than the number of rows.
        Cursor cursor = instance.getReadableDatabase().rawQuery("select count(q) from kanjix", null);
        int count = 0;
        cursor.moveToFirst();
        if(!cursor.isAfterLast()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * The ids come back in ascending order, and an empty table gives an empty list.
     */
    public List<Integer> getRowIds() {
        Cursor cursor = instance.getReadableDatabase().rawQuery("select rowid from kanjix order by rowid", null);
        cursor.moveToFirst();
        List<Integer> rowIds = new ArrayList<Integer>();
        while(!cursor.isAfterLast()) {
            int rowIdReturned = cursor.getInt(0);
            rowIds.add(Integer.valueOf(rowIdReturned));
            cursor.moveToNext();
        }
        cursor.close();
        return rowIds;
    }
}
