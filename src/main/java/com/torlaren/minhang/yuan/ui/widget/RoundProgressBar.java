package com.torlaren.minhang.yuan.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.torlaren.minhang.yuan.R;

import java.util.Arrays;

/**
 * A ring that fills clockwise from the top with the progress, with the percentage in its middle.
 * XML attributes: roundColor, roundProgressColor, roundWidth, textColor, textSize, max,
 * textIsDisplayable and style (0 a ring, 1 a filled pie).
 */
public class RoundProgressBar extends View {

    public static final int STROKE = 0;
    public static final int FILL = 1;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mRoundColor = Color.LTGRAY;
    private int mProgressColor = Color.rgb(0x2e, 0xa7, 0xe0);
    private float mRoundWidth;
    private int mTextColor = Color.rgb(0x2e, 0xa7, 0xe0);
    private float mTextSize;
    private int mMax = 100;
    private int mProgress;
    private boolean mTextIsDisplayable = true;
    private int mStyle = STROKE;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        mRoundWidth = 4 * density;
        mTextSize = 14 * density;
        if (attrs == null) {
            return;
        }
        // obtainStyledAttributes needs the ids in ascending order.
        int[] ids = {R.attr.roundColor, R.attr.roundProgressColor, R.attr.roundWidth, R.attr.textColor,
                R.attr.textSize, R.attr.max, R.attr.textIsDisplayable, R.attr.style};
        int[] sorted = ids.clone();
        Arrays.sort(sorted);
        TypedArray a = context.obtainStyledAttributes(attrs, sorted);
        mRoundColor = a.getColor(index(sorted, R.attr.roundColor), mRoundColor);
        mProgressColor = a.getColor(index(sorted, R.attr.roundProgressColor), mProgressColor);
        mRoundWidth = a.getDimension(index(sorted, R.attr.roundWidth), mRoundWidth);
        mTextColor = a.getColor(index(sorted, R.attr.textColor), mTextColor);
        mTextSize = a.getDimension(index(sorted, R.attr.textSize), mTextSize);
        mMax = a.getInteger(index(sorted, R.attr.max), mMax);
        mTextIsDisplayable = a.getBoolean(index(sorted, R.attr.textIsDisplayable), mTextIsDisplayable);
        mStyle = a.getInt(index(sorted, R.attr.style), mStyle);
        a.recycle();
    }

    private static int index(int[] sorted, int id) {
        return Arrays.binarySearch(sorted, id);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - mRoundWidth / 2;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRoundWidth);
        mPaint.setColor(mRoundColor);
        canvas.drawCircle(cx, cy, radius, mPaint);

        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mPaint.setColor(mProgressColor);
        float sweep = mMax > 0 ? 360f * mProgress / mMax : 0;
        if (mStyle == FILL) {
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawArc(mOval, -90, sweep, true, mPaint);
        } else {
            canvas.drawArc(mOval, -90, sweep, false, mPaint);
        }

        if (mTextIsDisplayable && mStyle == STROKE) {
            int percent = mMax > 0 ? (int) (100L * mProgress / mMax) : 0;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeWidth(0);
            mPaint.setColor(mTextColor);
            mPaint.setTextSize(mTextSize);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(percent + "%", cx, cy - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
        }
    }

    public synchronized int getMax() {
        return mMax;
    }

    public synchronized void setMax(int max) {
        mMax = max;
        postInvalidate();
    }

    /** Progress from 0 to max; may be called from any thread. */
    public synchronized void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(progress, mMax));
        postInvalidate();
    }
}
