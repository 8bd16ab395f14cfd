package com.miredor.kanjitsumex;

import android.content.Context;
import android.util.Log;

import java.io.ObjectInputStream;

/**
 * Saved game files, kept in the app's internal files.
 */
public class FileUtils {

    public static boolean deleteFile(Context context, String name) {
        return context.deleteFile(name);
    }

    public static boolean fileExists(Context context, String name) {
        return context.getFileStreamPath(name).exists();
    }

    /**
     * Returns null when the file is missing or cannot be read as a SavedGame.
     */
    public static SavedGame loadGame(Context context, String name) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
            return (SavedGame) in.readObject();
        } catch (Exception e) {
            Log.d("FileUtils", "loadGame " + name + ": " + e);
            return null;
        }
    }
}
