/*
 * Draws 27 index letters (a to z, then '#') upper-cased in equal vertical cells and turns touches
 * on them into listener calls. onTouchEvent maps the finger's y to a cell through letterIndexAt
 * and stores it in mSelected, which onDraw reads to bold that letter. It reports the letter with y
 * moved into the parent's coordinates. Down and move report only when the cell changes, while up
 * or cancel clears the selection and reports every time.
 */
package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The a-z and '#' index beside a contact list. Touching or sliding over it reports the letter under
 * the finger and the finger's y in the parent; lifting the finger reports onLetterUp.
 */
public class LettersSelectionBar extends View {

    public interface OnLetterSelectedListener {
        void onLetterSelected(char letter, int y);

        void onLetterUp(char letter, int y);
    }

    /**
     * This order is both the top-to-bottom drawing order and the index space used by mSelected and
     * letterIndexAt.
     */
    static final char[] LETTERS = "abcdefghijklmnopqrstuvwxyz#".toCharArray();

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnLetterSelectedListener mListener;
    /**
     * -1 means no letter is held, so onDraw bolds nothing.
     */
    private int mSelected = -1;

    public LettersSelectionBar(Context context) {
        this(context, null);
    }

    public LettersSelectionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBarTextColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setOnLetterSelectedListener(OnLetterSelectedListener listener) {
        mListener = listener;
    }

    /** Index of the letter at y (view coordinates), kept inside the bar. */
    int letterIndexAt(float y) {
        // Cells divide the padded content height. With a height of 540 and no padding, y 45 gives
        // 45*27/540 = 2, which is 'c'. A view that is not yet laid out answers 0 instead of
        // dividing by zero.
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            return 0;
        }
        int index = (int) ((y - getPaddingTop()) * LETTERS.length / height);
        // A finger slid above or below the bar clamps to 0 or 26, so LETTERS[index] is always
        // valid in onTouchEvent.
        return Math.max(0, Math.min(LETTERS.length - 1, index));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length;
        // The smaller of 80% of the cell height and 70% of the width, so each letter fits its cell
        // both ways.
        mPaint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.7f));
        float x = getWidth() / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setFakeBoldText(i == mSelected);
            // ascent is negative, so subtracting the mean of descent and ascent moves the baseline
            // until the glyph is centred on the cell's middle.
            float y = getPaddingTop() + cell * i + cell / 2 - (mPaint.descent() + mPaint.ascent()) / 2;
            canvas.drawText(String.valueOf(Character.toUpperCase(LETTERS[i])), x, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = letterIndexAt(event.getY());
        // Adding getTop() turns the view-local y into the parent's y. The fraction is truncated.
        int y = (int) event.getY() + getTop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Sliding within one cell does not repeat the callback or the redraw.
                if (index != mSelected) {
                    mSelected = index;
                    invalidate();
                    if (mListener != null) {
                        mListener.onLetterSelected(LETTERS[index], y);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mSelected = -1;
                invalidate();
                if (mListener != null) {
                    // Reports the cell under the lifting finger, even when it matches the last one
                    // reported.
                    mListener.onLetterUp(LETTERS[index], y);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
