/*
 * Captures a game's counters, tile sizes, texts and every board and option tile into plain
 * serializable Cell records. save() writes the whole object with Java serialization to a private
 * app file. Reading goes the other way: getCells and getOptionCells build fresh CellView objects
 * in a given context, with ids, positions and flags restored, in the order they were captured. All
 * fields are final and set once in the constructor, so a snapshot does not change after it is
 * taken.
 */
package com.miredor.kanjitsumex;

import android.content.Context;
import android.util.Log;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of a game in progress, taken from GameFragment's getters and read back by
 * GameFragment.restoreSavedGame through getters of the same names.
 */
public class SavedGame implements Serializable {
    /**
     * If this value changes, files written under the old value no longer deserialize, and
     * FileUtils.loadGame returns null for them.
     */
    private static final long serialVersionUID = 1L;

    private final int levelIndex;
    private final int matchedCount;
    private final int mistakeCount;
    private final int hintCount;
    private final long elapsedSeconds;
    private final float boardTileSize;
    private final float optionTileSize;
    private final int totalCells;
    private final int fixedCells;
    /** The puzzle's rank, under the name that save files already hold. */
    private final int targetScore;
    private final String maskText;
    private final String answerText;
    /**
     * Tiles in the order the game's getters returned them; a restored tile is found again by the
     * same index, as the resume test does.
     */
    private final List<Cell> cells = new ArrayList<>();
    private final List<Cell> optionCells = new ArrayList<>();

    /** The state of one CellView, without the view. */
    private static class Cell implements Serializable {
        private static final long serialVersionUID = 1L;
        int id;
        float x;
        float y;
        String exampleString;
        int exampleColor;
        float exampleDimension;
        boolean fixed;
        boolean filled;
        boolean optionBoxFilled;
        boolean kanjiExposed;
        boolean touchable;

        Cell(CellView view) {
            id = view.getId();
            // getX and getY include any translation, so a tile that was dragged is saved where it
            // is shown, not at its layout slot.
            x = view.getX();
            y = view.getY();
            exampleString = view.getExampleString();
            exampleColor = view.getExampleColor();
            exampleDimension = view.getExampleDimension();
            fixed = view.isFixed();
            filled = view.isFilled();
            optionBoxFilled = view.isOptionBoxFilled();
            kanjiExposed = view.isKanjiExposed();
            touchable = view.isTouchable();
        }

        /**
         * Builds a new view carrying the saved id; the view is not attached to any parent.
         */
        CellView toView(Context context) {
            CellView view = new CellView(context, id);
            view.setX(x);
            view.setY(y);
            view.setExampleString(exampleString);
            view.setExampleColor(exampleColor);
            view.setExampleDimension(exampleDimension);
            view.setIsFixed(fixed);
            view.setIsFilled(filled);
            view.setIsOptionBoxFilled(optionBoxFilled);
            view.setIsKanjiExposed(kanjiExposed);
            view.setIsTouchable(touchable);
            return view;
        }
    }

    public SavedGame(GameFragment game) {
        levelIndex = game.getLevelIndex();
        matchedCount = game.getMatchedCount();
        mistakeCount = game.getMistakeCount();
        hintCount = game.getHintCount();
        elapsedSeconds = game.getElapsedSeconds();
        boardTileSize = game.getBoardTileSize();
        optionTileSize = game.getOptionTileSize();
        totalCells = game.getTotalCells();
        fixedCells = game.getFixedCells();
        // The rank is stored in the targetScore field, so the serialized field name stays the
        // same.
        targetScore = game.getRank();
        maskText = game.getMaskText();
        answerText = game.getAnswerText();
        for (CellView view : game.getBoardTiles()) {
            cells.add(new Cell(view));
        }
        for (CellView view : game.getOptionTiles()) {
            optionCells.add(new Cell(view));
        }
    }

    public void save(Context context, String name) {
        // MODE_PRIVATE replaces any earlier file of the same name rather than appending to it.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        } catch (Exception e) {
            // A failure is only logged and save returns normally; the caller gets no signal.
            Log.e("SavedGame", "save " + name + ": " + e);
        }
    }

    private static List<CellView> toViews(Context context, List<Cell> cells) {
        List<CellView> views = new ArrayList<>();
        for (Cell cell : cells) {
            views.add(cell.toView(context));
        }
        return views;
    }

    /**
     * Every call builds new views, so two calls give two distinct sets of views for the same
     * tiles.
     */
    public List<CellView> getCells(Context context) {
        return toViews(context, cells);
    }

    public List<CellView> getOptionCells(Context context) {
        return toViews(context, optionCells);
    }

    public int getLevelIndex() {
        return levelIndex;
    }

    public int getMatchedCount() {
        return matchedCount;
    }

    public int getMistakeCount() {
        return mistakeCount;
    }

    public int getHintCount() {
        return hintCount;
    }

    public long getElapsedSeconds() {
        return elapsedSeconds;
    }

    public float getBoardTileSize() {
        return boardTileSize;
    }

    public float getOptionTileSize() {
        return optionTileSize;
    }

    public int getTotalCells() {
        return totalCells;
    }

    public int getFixedCells() {
        return fixedCells;
    }

    public int getRank() {
        return targetScore;
    }

    public String getMaskText() {
        return maskText;
    }

    public String getAnswerText() {
        return answerText;
    }
}
