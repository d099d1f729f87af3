/*
 * Turns touches into a pattern. ACTION_DOWN clears the list and starts a new one, each touch point
 * adds the cell it falls on at most once, and ACTION_UP hands the listener a copy of the list with
 * its number string. onDraw paints the chosen cells blue, or red in Wrong mode, and the other
 * cells grey.
 */
package com.talrera.freeplayer.videoplayer.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a third-party pattern lock view that no registry serves: a 3x3 grid of cells that
 * the finger draws on. When the finger lifts, the listener gets the cells crossed, in order, and a
 * string naming them (cells 1 to 9, row by row), so the same drawing always gives the same string.
 */
public class MaterialLockView extends View {

    public enum DisplayMode {
        Correct, Wrong
    }

    public static class Cell {
        public final int row;
        public final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    public static abstract class PatternListener {
        public void onPatternStart() {
        }

        public void onPatternDetected(List<Cell> pattern, String stringPattern) {
        }
    }

    private final List<Cell> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;

    public MaterialLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                if (listener != null) listener.onPatternStart();
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                addCellAt(event.getX(), event.getY());
                if (listener != null && !pattern.isEmpty()) {
                    StringBuilder stringPattern = new StringBuilder();
                    for (Cell cell : pattern) {
                        stringPattern.append(cell.row * 3 + cell.column + 1);
                    }
                    listener.onPatternDetected(new ArrayList<>(pattern), stringPattern.toString());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Adds the cell under the point once; a point within the middle half of a cell counts, so a
     * stroke that passes near a corner between cells does not pick them up.
     */
    private void addCellAt(float x, float y) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        if (column < 0 || column > 2 || row < 0 || row > 2) return;
        if (Math.abs(x - (column + 0.5f) * cellWidth) > cellWidth / 4
                || Math.abs(y - (row + 0.5f) * cellHeight) > cellHeight / 4) return;
        for (Cell cell : pattern) {
            if (cell.row == row && cell.column == column) return;
        }
        pattern.add(new Cell(row, column));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        float radius = Math.min(cellWidth, cellHeight) / 6;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                paint.setColor(Color.GRAY);
                for (Cell cell : pattern) {
                    if (cell.row == row && cell.column == column) {
                        paint.setColor(displayMode == DisplayMode.Wrong ? Color.RED : Color.rgb(21, 101, 192));
                    }
                }
                canvas.drawCircle((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight, radius, paint);
            }
        }
    }
}
