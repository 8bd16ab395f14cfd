package com.miredor.kanjitsumex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way Android does and resets what Robolectric keeps from one test to the
 * next: the databases' shared instances and the sign-in stand-in's account.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;

    @Before
    public void resetStatics() throws Exception {
        for (Class<?> type : new Class<?>[]{KanjiDatabase.class, UserDatabase.class, VocabDatabase.class, AdDatabase.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(GoogleSignIn.class, "lastAccount", null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected View find(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        find(id).performClick();
        idle();
    }

    protected GameFragment play() {
        click(R.id.play_button);
        return (GameFragment) top();
    }

    /** The board cells whose kanji are hidden, top row first. */
    protected static List<CellView> hiddenCells(GameFragment game) {
        List<CellView> cells = new ArrayList<>();
        for (CellView cell : game.getBoardTiles()) {
            if (!cell.isFixed() && !cell.isKanjiExposed()) {
                cells.add(cell);
            }
        }
        return cells;
    }

    /** An option tile with that kanji that is not on the board yet. */
    protected static CellView freeTile(GameFragment game, String kanji) {
        for (CellView tile : game.getOptionTiles()) {
            if (tile.getExampleString().equals(kanji) && !tile.isOptionBoxFilled()) {
                return tile;
            }
        }
        return null;
    }

    /** A tap on the view, as the buttons that act on touch see it: the finger put down, then lifted. */
    protected static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** When the question's result was last stored or reset, in seconds. */
    protected long lastUpdate(int question) {
        Cursor cursor = UserDatabase.getInstance(activity).getReadableDatabase()
                .rawQuery("select last_update from user where ref_question_id = ?", new String[]{Integer.toString(question)});
        cursor.moveToFirst();
        long time = cursor.getLong(0);
        cursor.close();
        return time;
    }

    /** Touches the tile, moves it and lifts the finger at the centre of the target on screen. */
    protected static void drag(CellView tile, View target) {
        int[] from = new int[2];
        tile.getLocationOnScreen(from);
        int[] to = new int[2];
        target.getLocationOnScreen(to);
        long now = SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from[0] + 1, from[1] + 1, 0));
        float x = to[0] + target.getWidth() / 2f;
        float y = to[1] + target.getHeight() / 2f;
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Fills every hidden cell with its own kanji, swapping the first two when wrong is set. */
    protected static void fillBoard(GameFragment game, boolean wrong) {
        List<CellView> cells = hiddenCells(game);
        for (int i = 0; i < cells.size(); i++) {
            int source = wrong && i < 2 ? 1 - i : i;
            drag(freeTile(game, cells.get(source).getExampleString()), cells.get(i));
        }
    }

    /**
     * Fills the board correctly and waits out the 1 s check, the row-by-row reveal and the 1 s
     * pause; returns the reward offer, the latest dialog.
     */
    protected static AlertDialog solve(GameFragment game) {
        fillBoard(game, false);
        idleFor(1000 + 7 * 150 + 1000 + 100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the reward offer; the score screen's counter starts 50 ms later. */
    protected static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idleFor(100);
    }
}
