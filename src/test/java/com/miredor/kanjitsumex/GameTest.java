/*
 * Robolectric tests that drive GameFragment through the real activity. They cover starting a
 * puzzle, dragging tiles onto hidden cells, the automatic check of a full board, replay, saving on
 * back and resuming, a stale save, and the reward offer at the end. Each test begins from the
 * statics reset by AppTestBase and uses its helpers to drag, wait out timers and read the save
 * file "1.gamedata".
 */
package com.miredor.kanjitsumex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class GameTest extends AppTestBase {

    @Test
    public void playBuildsTheNextPuzzle() {
        start();
        GameFragment game = play();
        assertEquals(1, game.getLevelIndex());
        assertEquals("No. 1", ((TextView) find(R.id.indexView)).getText().toString());
        assertEquals("0:00", ((TextView) find(R.id.timerTextView)).getText().toString());
        // 49 board tiles, the seven rows that solve() waits out, with 9 option tiles, one for each
        // hidden cell.
        assertEquals(49, game.getBoardTiles().size());
        assertEquals(9, game.getOptionTiles().size());
        assertEquals(9, hiddenCells(game).size());
        // After two seconds of simulated time the clock has moved off 0:00.
        idleFor(2000);
        assertNotEquals("0:00", ((TextView) find(R.id.timerTextView)).getText().toString());
    }

    @Test
    public void aTileDroppedOnAFreeHiddenCellSnapsOntoIt() {
        start();
        GameFragment game = play();
        CellView cell = hiddenCells(game).get(0);
        CellView tile = freeTile(game, cell.getExampleString());
        drag(tile, cell);
        // The tile takes the cell's exact position, so the coordinates match with zero tolerance.
        assertEquals(cell.getX(), tile.getX(), 0f);
        assertEquals(cell.getY(), tile.getY(), 0f);
        assertTrue(cell.isFilled());
        assertEquals(1, game.getMatchedCount());
        // The placement is saved at once, so the file already holds the new count.
        assertEquals(1, FileUtils.loadGame(activity, "1.gamedata").getMatchedCount());
    }

    @Test
    public void movesKeepTheMatchCountTakenDropsGoBackAndOffBoardDropsFreeTheirCell() {
        start();
        GameFragment game = play();
        List<CellView> cells = hiddenCells(game);
        CellView tile = freeTile(game, cells.get(0).getExampleString());
        drag(tile, cells.get(0));
        // Moved from one cell to another: the count stays and the first cell is free again.
        drag(tile, cells.get(1));
        assertEquals(1, game.getMatchedCount());
        assertFalse(cells.get(0).isFilled());
        assertTrue(cells.get(1).isFilled());
        // Dropped on a taken cell: it goes back to the cell it came from.
        CellView other = freeTile(game, cells.get(2).getExampleString());
        drag(other, cells.get(2));
        drag(tile, cells.get(2));
        // Gives the rejected tile time to travel back before its position is read.
        idleFor(500);
        assertEquals(cells.get(1).getY(), tile.getY(), 0f);
        // The rejected drop changes nothing in the count: two tiles still sit on cells.
        assertEquals(2, game.getMatchedCount());
        // Dropped off the board: it leaves its cell free and no longer counts.
        drag(other, find(R.id.replay));
        assertEquals(1, game.getMatchedCount());
        assertFalse(cells.get(2).isFilled());
        // Off the board the tile ends below the last board cell, index 48, in the option area.
        assertTrue(other.getY() > game.getBoardTiles().get(48).getY());
    }

    @Test
    public void aWrongFullBoardSendsItsWrongTilesBackAsMistakes() {
        start();
        GameFragment game = play();
        fillBoard(game, true);
        // With the first two tiles swapped every cell is taken, and all nine placements count
        // until the check runs.
        assertEquals(9, game.getMatchedCount());
        idleFor(1000);
        // After the one-second check the two swapped tiles count as mistakes and leave the count:
        // 9 - 2 = 7.
        assertEquals(2, game.getMistakeCount());
        assertEquals(7, game.getMatchedCount());
        idleFor(2000);
        // The option area begins one board tile below the top of the last board cell.
        float optionTop = game.getBoardTiles().get(48).getY() + game.getBoardTileSize();
        List<CellView> cells = hiddenCells(game);
        assertFalse(cells.get(0).isFilled());
        assertTrue(freeTile(game, cells.get(0).getExampleString()).getY() > optionTop);
        // A tile sent back can be picked up again.
        assertTrue(freeTile(game, cells.get(1).getExampleString()).isTouchable());
    }

    @Test
    public void withAutoCheckOffAWrongFullBoardStays() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("com.miredor.autocheckfuncon", false).commit();
        start();
        GameFragment game = play();
        fillBoard(game, true);
        // Three seconds is well past the one-second check, so an unchanged count shows that no
        // check ran.
        idleFor(3000);
        assertEquals(0, game.getMistakeCount());
        assertEquals(9, game.getMatchedCount());
        assertTrue(hiddenCells(game).get(0).isFilled());
    }

    @Test
    public void replaySendsEveryTileBackToTheOptionGrid() {
        start();
        GameFragment game = play();
        CellView cell = hiddenCells(game).get(0);
        CellView tile = freeTile(game, cell.getExampleString());
        drag(tile, cell);
        touch(find(R.id.replay));
        // Waits for the tiles to move back before checking where they are.
        idleFor(500);
        assertEquals(0, game.getMatchedCount());
        assertFalse(cell.isFilled());
        assertTrue(tile.getY() > game.getBoardTiles().get(48).getY());
        // Replay also rewrites the save, with nothing placed.
        assertEquals(0, FileUtils.loadGame(activity, "1.gamedata").getMatchedCount());
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void backSavesAndPlayResumesTheSameBoard() {
        start();
        GameFragment game = play();
        fillBoard(game, true);
        // Five seconds lets the check run and the clock pass at least four whole seconds.
        idleFor(5000);
        pressBack();
        assertTrue(top() instanceof MainFragment);
        SavedGame saved = FileUtils.loadGame(activity, "1.gamedata");
        // The save holds the state after the check: 7 matches and 2 mistakes.
        assertEquals(7, saved.getMatchedCount());
        assertEquals(2, saved.getMistakeCount());
        assertTrue(saved.getElapsedSeconds() >= 4);

        GameFragment resumed = play();
        assertEquals(1, resumed.getLevelIndex());
        assertEquals(7, resumed.getMatchedCount());
        assertEquals(2, resumed.getMistakeCount());
        assertEquals(saved.getElapsedSeconds(), resumed.getElapsedSeconds());
        assertEquals(game.getAnswerText(), resumed.getAnswerText());
        assertEquals(game.getBoardTileSize(), resumed.getBoardTileSize(), 0f);
        // Cell 5 comes after the two swapped ones, so its correct tile is still on it.
        CellView cell = hiddenCells(game).get(5);
        // Board tiles are restored in capture order, so the same index finds the same cell.
        CellView restored = resumed.getBoardTiles().get(game.getBoardTiles().indexOf(cell));
        assertTrue(restored.isFilled());
        assertEquals(9, resumed.getOptionTiles().size());
        // Some restored option tile sits exactly on that cell's saved position.
        assertTrue(resumed.getOptionTiles().stream().anyMatch(t -> t.getX() == cell.getX() && t.getY() == cell.getY()));
    }

    @Test
    public void loadGameGivesNullForAMissingOrBrokenFile() throws Exception {
        start();
        assertNull(FileUtils.loadGame(activity, "1.gamedata"));
        // Mode 0 is MODE_PRIVATE; the bytes written are not a serialized object, so loading must
        // fail.
        java.io.OutputStream out = activity.openFileOutput("1.gamedata", 0);
        out.write("not a saved game".getBytes());
        out.close();
        assertNull(FileUtils.loadGame(activity, "1.gamedata"));
    }

    @Test
    public void aSaveWhoseAnswerNoLongerMatchesIsDeletedAndThePuzzleStartsFresh() {
        start();
        GameFragment game = play();
        drag(freeTile(game, hiddenCells(game).get(0).getExampleString()), hiddenCells(game).get(0));
        pressBack();
        KanjiDatabase.getInstance(activity).getWritableDatabase()
                .execSQL("update kanjix set a = (select a from kanjix where rowid = 2) where rowid = 1");

        GameFragment fresh = play();
        assertEquals(0, fresh.getMatchedCount());
        // The fresh board uses the new answer, decoded the same way the game reads it.
        assertEquals(GameFragment.decodeUtf8(GameFragment.hexToBytes(KanjiDatabase.getInstance(activity).getKanjiRow(2).get("a"))),
                fresh.getAnswerText());
        // The stale save is replaced by one for the new board.
        assertEquals(fresh.getAnswerText(), FileUtils.loadGame(activity, "1.gamedata").getAnswerText());
    }

    @Test
    public void aSolvedBoardRevealsAndOffersTheReward() {
        start();
        // solve() waits out the check, the row-by-row reveal and the pause, then returns the
        // offer.
        AlertDialog dialog = solve(play());
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Declining the reward still opens the score screen, under its tag.
        answer(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("scoreFragmentTag") instanceof ScoreFragment);
        // Once the score screen is shown, the finished puzzle's save is gone.
        assertFalse(FileUtils.fileExists(activity, "1.gamedata"));
    }
}
