package com.miredor.kanjitsumex;

import android.content.Context;
import android.util.Log;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of a game in progress, taken from GameFragment's getters. The getter names do not
 * follow the fields they carry; GameFragment.restoreSavedGame reads them in these pairs.
 */
public class SavedGame implements Serializable {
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
    private final int targetScore;
    private final String maskText;
    private final String answerText;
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
        targetScore = game.getTargetScore();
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
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        } catch (Exception e) {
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

    public List<CellView> getCells(Context context) {
        return toViews(context, cells);
    }

    public List<CellView> getOptionCells(Context context) {
        return toViews(context, optionCells);
    }

    /** The level index. */
    public int getRemainingCount() {
        return levelIndex;
    }

    /** The matched count. */
    public int getTotalCount() {
        return matchedCount;
    }

    /** The mistakes. */
    public int getCorrectCount() {
        return mistakeCount;
    }

    /** The hints. */
    public int getWrongCount() {
        return hintCount;
    }

    /** The elapsed seconds. */
    public long getStartTime() {
        return elapsedSeconds;
    }

    /** The board tile size. */
    public float getCellHeight() {
        return boardTileSize;
    }

    /** The option tile size. */
    public float getCellWidth() {
        return optionTileSize;
    }

    /** totalCells. */
    public int getScore() {
        return totalCells;
    }

    /** fixedCells. */
    public int getLevel() {
        return fixedCells;
    }

    /** targetScore. */
    public int getPlayTime() {
        return targetScore;
    }

    /** The mask text. */
    public String getTitle() {
        return maskText;
    }

    /** The answer text. */
    public String getDescription() {
        return answerText;
    }
}
