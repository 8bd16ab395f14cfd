/*
 * Keeps per-question results in table user of user.db, an SQLiteAssetHelper database. There is one
 * row per ref_question_id, with score, playing time, fails, hints, a finish flag and last_update
 * in seconds. A single instance per process comes from getInstance. Each method opens the database
 * on demand, runs one statement, and closes any cursor it made. finish = 1 marks a completed
 * question, and every reader but getFinishState filters on it. saveResult writes a result, and
 * resetQuestion puts a row back to unfinished.
 */
package com.miredor.kanjitsumex;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UserDatabase extends com.readystatesoftware.sqliteasset.SQLiteAssetHelper {
    private static UserDatabase instance;

    private UserDatabase(Context context) {
        // SQLiteAssetHelper takes the initial database from the app's assets; version 1 is the
        // schema version it checks.
        super(context, "user.db", null, 1);
    }

    /**
     * The first caller's application context is kept, not the activity itself. The check is not
     * synchronized, so callers are expected on one thread.
     */
    public static UserDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new UserDatabase((context.getApplicationContext()));
        }
        return instance;
    }

    /**
     * Keeps the row but nulls every result column and sets finish to 0, so getFinishState then
     * returns 0. If no row has this id, nothing is inserted.
     */
    public void resetQuestion(int questionRefId, long now) {

        instance.getWritableDatabase().execSQL("update user " +
                "set score = null, " +
                "playing_time = null, " +
                "fails = null, " +
                "hints = null, " +
                "finish = 0, " +
                "last_update = ? " +
                "where ref_question_id = ?",
                new String[]{Long.toString(now), Integer.toString(questionRefId)});
        // Closes the handle after the update; the next get*Database call opens a new one.
        instance.getWritableDatabase().close();
    }

    /**
     * Ids come in ascending order, and the list is empty when nothing is finished.
     */
    public List<Integer> getFinishedQuestionIds() {
        Cursor cursor = instance.getReadableDatabase().rawQuery("select " +
                        "ref_question_id " +
                        "from " +
                        "user " +
                        "where " +
                        "finish = 1 " +
                        "order by " +
                        "ref_question_id",
                null);
        cursor.moveToFirst();
        List<Integer> finishedQuestionIds = new ArrayList<Integer>();
        while (!cursor.isAfterLast()) {
            int finishedQuestionId = cursor.getInt(0);
            finishedQuestionIds.add(finishedQuestionId);

            cursor.moveToNext();
        }
        cursor.close();
        return finishedQuestionIds;
    }

    /**
     * Returns the highest finished id, or -1 when no row is finished.
     */
    public int getLastFinishedId() {
        Cursor cursor = instance.getReadableDatabase().rawQuery("select " +
                        "ref_question_id " +
                        "from " +
                        "user " +
                        "where " +
                        "finish = 1 " +
                        "order by " +
                        "ref_question_id desc " +
                        "limit 1",
                null);
        cursor.moveToFirst();

        int lastId = -1;
        if (!cursor.isAfterLast()) {
            lastId = cursor.getInt(0);
        }

        cursor.close();

        return lastId;
    }

    /**
     * max() always yields one row. With nothing finished its value is NULL and is read as 0 here,
     * so the result is 1. With 1 to 4 finished, the result is 5.
     */
    public int getNextQuestionId() {
        Cursor cursor = instance.getReadableDatabase().rawQuery("select " +
                        "max(ref_question_id) " +
                        "from " +
                        "user " +
                        "where " +
                        "finish = 1",
                null);
        cursor.moveToFirst();
        int maxQuestionId = 0;
        if (!cursor.isAfterLast()) {
            maxQuestionId = cursor.getInt(0);
        }
        cursor.close();
        return maxQuestionId + 1;
    }

    /**
     * Returns 0 when the question is unfinished or has no row, as well as when playing_time is 0.
     */
    public int getPlayingTime(int id) {
        Cursor cursor = instance.getReadableDatabase().rawQuery("select " +
                        "playing_time " +
                        "from " +
                        "user " +
                        "where " +
                        "finish = 1 " +
                        "and " +
                        "ref_question_id = ?",
                new String[]{Integer.toString(id)});
        cursor.moveToFirst();
        int playingTime = 0;
        if (!cursor.isAfterLast()) {
            playingTime = cursor.getInt(0);
        }
        cursor.close();
        return playingTime;
    }

    /**
     * Returns 0 when the question is unfinished or has no row, so 0 does not tell a zero score
     * from a missing one.
     */
    public int getScore(int id) {
        Cursor cursor = instance.getReadableDatabase().rawQuery("select " +
                        "score " +
                        "from " +
                        "user " +
                        "where " +
                        "finish = 1 " +
                        "and " +
                        "ref_question_id = ?",
                new String[]{Integer.toString(id)});
        cursor.moveToFirst();
        int score = 0;
        if (!cursor.isAfterLast()) {
            score = cursor.getInt(0);
        }
        cursor.close();
        return score;
    }

    /**
     * SQLite's total() gives 0.0 rather than NULL for no rows, and returns a float that getInt
     * truncates.
     */
    public int getTotalScore() {
        Cursor cursor = instance.getReadableDatabase().rawQuery("select " +
                        "total(score) " +
                        "from " +
                        "user " +
                        "where " +
                        "finish = 1",
                null);
        cursor.moveToFirst();
        int totalScore = 0;
        if (!cursor.isAfterLast()) {
            totalScore = cursor.getInt(0);
        }
        cursor.close();
        return totalScore;
    }

    /**
     * Reads the flag regardless of its value: 1, 0, or -1 when no row exists.
     */
    public int getFinishState(int id) {
        Cursor cursor = instance.getReadableDatabase().rawQuery("select " +
                        "finish " +
                        "from " +
                        "user " +
                        "where " +
                        "ref_question_id = ?",
                new String[]{Integer.toString(id)});
        cursor.moveToFirst();
        int finishState = -1;
        if (!cursor.isAfterLast()) {
            finishState = cursor.getInt(0);
        }
        cursor.close();
        return finishState;
    }

    /**
     * True only when count is strictly above the number finished: with 3 finished, 4 gives true
     * and 3 gives false.
     */
    public boolean isBeyondFinishedCount(int count) {
        Cursor cursor = instance.getReadableDatabase().rawQuery("select " +
                        "count(ref_question_id) " +
                        "from " +
                        "user " +
                        "where " +
                        "finish = 1",
                null);
        cursor.moveToFirst();
        int finishedCount = 0;
        if (!cursor.isAfterLast()) {
            finishedCount = cursor.getInt(0);
        }
        cursor.close();
        if (count > finishedCount) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Updates the question's row when one exists, otherwise inserts it. last_update is stamped
     * with seconds since 1970, the same unit resetQuestion writes.
     */
    public void saveResult(int score, int playingTime, int fails, int hints, int finish, int id) {

        Cursor cursor = instance.getReadableDatabase().rawQuery("select rowid from user where ref_question_id = ?", new String[]{Integer.toString(id)});
        cursor.moveToFirst();
        int rowId = -1;
        if (!cursor.isAfterLast()) {
            rowId = cursor.getInt(0);
        }
        cursor.close();

        long now = Calendar.getInstance().getTimeInMillis() / 1000;
        // rowId stays -1 when the select found no row, which sends control to the insert.
        if (rowId > 0) {
            instance.getWritableDatabase().execSQL("update user " +
                            "set score = ?, " +
                            "playing_time = ?, " +
                            "fails = ?, " +
                            "hints = ?, " +
                            "finish = ?, " +
                            "last_update = ? " +
                            "where ref_question_id = ?",
                    new String[]{
                            Integer.toString(score),
                            Integer.toString(playingTime),
                            Integer.toString(fails),
                            Integer.toString(hints),
                            Integer.toString(finish),
                            Long.toString(now),
                            Integer.toString(id)
                    });
        } else {
            instance.getWritableDatabase().execSQL("insert into user(ref_question_id, score, playing_time, fails, hints, finish, last_update) values(?, ?, ?, ?, ?, ?, ?)",
                    new String[]{
                            Integer.toString(id),
                            Integer.toString(score),
                            Integer.toString(playingTime),
                            Integer.toString(fails),
                            Integer.toString(hints),
                            Integer.toString(finish),
                            Long.toString(now)
                    });
        }
    }

}
