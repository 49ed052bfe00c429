package com.torlaren.minhang.yuan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the expression panel: its children in a grid of numColumns by numRows equal cells,
 * filled row by row.
 */
public class ExpressionLayout extends ViewGroup {

    private int mNumColumns = 1;
    private int mNumRows = 1;

    public ExpressionLayout(Context context) {
        super(context);
    }

    public ExpressionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumColumns(int numColumns) {
        mNumColumns = Math.max(1, numColumns);
        requestLayout();
    }

    public void setNumRows(int numRows) {
        mNumRows = Math.max(1, numRows);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cellW = (width - getPaddingLeft() - getPaddingRight()) / mNumColumns;
        int cellH;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            cellH = cellW;
        } else {
            cellH = (MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom()) / mNumRows;
        }
        int cw = MeasureSpec.makeMeasureSpec(Math.max(0, cellW), MeasureSpec.EXACTLY);
        int ch = MeasureSpec.makeMeasureSpec(Math.max(0, cellH), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cw, ch);
        }
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec)
                : cellH * mNumRows + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellW = (r - l - getPaddingLeft() - getPaddingRight()) / mNumColumns;
        int cellH = (b - t - getPaddingTop() - getPaddingBottom()) / mNumRows;
        int max = Math.min(getChildCount(), mNumColumns * mNumRows);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (i >= max || child.getVisibility() == GONE) {
                child.layout(0, 0, 0, 0);
                continue;
            }
            int x = getPaddingLeft() + (i % mNumColumns) * cellW;
            int y = getPaddingTop() + (i / mNumColumns) * cellH;
            child.layout(x, y, x + cellW, y + cellH);
        }
    }
}
