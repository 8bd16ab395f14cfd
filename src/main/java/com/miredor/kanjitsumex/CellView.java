/*
 * A custom View that holds a tile's state flags and its text and paints itself from them. It draws
 * a full square whose colour comes from the first flag that matches, then the centred text, unless
 * the tile is fixed or the text size is zero. The setters only store values and nothing here calls
 * invalidate, so a caller that changes a flag has to cause the redraw itself.
 */
package com.miredor.kanjitsumex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * One square tile: a board cell or an option tile. It draws its square in a colour that tells
 * its state, then its kanji (exampleString) in exampleColor at exampleDimension px.
 */
public class CellView extends View {
    /**
     * A fixed tile draws its dark square and never its text.
     */
    private boolean fixed;
    /**
     * filled and touchable are kept for callers; onDraw reads neither.
     */
    private boolean filled;
    private boolean optionBoxFilled;
    private boolean kanjiExposed;
    private boolean touchable;
    /**
     * Empty by default, so a tile whose text is never set draws no glyph.
     */
    private String exampleString = "";
    private int exampleColor = Color.BLACK;
    /**
     * Text size in pixels; while it stays 0, no text is drawn.
     */
    private float exampleDimension;
    /**
     * One Paint reused by every draw; its colour, size and alignment are set again before each
     * use, so no earlier setting leaks into the next draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CellView(Context context, int id) {
        super(context);
        setId(id);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Blocked cells are dark, shown kanji pale yellow, hidden cells (their kanji drawn
        // transparent) light grey, tiles blue, and tiles placed on the board green.
        if (fixed) {
            // The branches are checked in order, so fixed wins over every other flag and
            // kanjiExposed wins over the transparent-text check.
            paint.setColor(Color.DKGRAY);
        } else if (kanjiExposed) {
            paint.setColor(0xFFFFF0B0);
        } else if (exampleColor == Color.TRANSPARENT) {
            paint.setColor(0xFFE8E8E8);
        } else if (optionBoxFilled) {
            paint.setColor(0xFFB0E0B0);
        } else {
            paint.setColor(0xFFB0D0FF);
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        if (!fixed && exampleDimension > 0) {
            paint.setColor(exampleColor);
            paint.setTextSize(exampleDimension);
            paint.setTextAlign(Paint.Align.CENTER);
            // Centres the glyph box vertically; ascent is negative. For example, height 100,
            // ascent -40 and descent 10 give a baseline of 65, so the glyph spans 25 to 75,
            // centred on 50.
            float baseline = (getHeight() - paint.ascent() - paint.descent()) / 2;
            // With CENTER alignment, x is the middle of the text, so half the width centres it
            // across the tile.
            canvas.drawText(exampleString, getWidth() / 2f, baseline, paint);
        }
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setIsFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isFilled() {
        return filled;
    }

    public void setIsFilled(boolean filled) {
        this.filled = filled;
    }

    public boolean isOptionBoxFilled() {
        return optionBoxFilled;
    }

    public void setIsOptionBoxFilled(boolean optionBoxFilled) {
        this.optionBoxFilled = optionBoxFilled;
    }

    public boolean isKanjiExposed() {
        return kanjiExposed;
    }

    public void setIsKanjiExposed(boolean kanjiExposed) {
        this.kanjiExposed = kanjiExposed;
    }

    public boolean isTouchable() {
        return touchable;
    }

    public void setIsTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public String getExampleString() {
        return exampleString;
    }

    public void setExampleString(String exampleString) {
        this.exampleString = exampleString;
    }

    public int getExampleColor() {
        return exampleColor;
    }

    public void setExampleColor(int exampleColor) {
        this.exampleColor = exampleColor;
    }

    public float getExampleDimension() {
        return exampleDimension;
    }

    public void setExampleDimension(float exampleDimension) {
        this.exampleDimension = exampleDimension;
    }
}
