package io.repro.android.message;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws its text over several lines, breaking at '\n' and where a line no longer fits the width.
 * Lines that don't fit the height are not drawn.
 */
public class MultiLineTextView extends View {

    private static final float LINE_HEIGHT_MULTIPLIER = 1.0f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mText = "";

    public MultiLineTextView(Context context) {
        super(context);
    }

    public MultiLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setText(String text) {
        mText = (text == null) ? "" : text;
        requestLayout();
        invalidate();
    }

    /**
     * @param size Text size in pixels.
     */
    public void setTextSize(float size) {
        mPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit, the widest line sets the width.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            float widest = 0;
            for (String line : mText.split("\n")) {
                widest = Math.max(widest, mPaint.measureText(line));
            }
            width = (int) Math.ceil(widest) + getPaddingLeft() + getPaddingRight();
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // Lays the text out on a canvas with no bitmap, only to learn its height.
            CanvasUtils.DrawTextResult result = CanvasUtils.drawTextMultiLine(new Canvas(), mText,
                    textRect(width, Float.MAX_VALUE), LINE_HEIGHT_MULTIPLIER, mPaint);
            int textHeight = (int) Math.ceil(result.height) + getPaddingTop() + getPaddingBottom();
            height = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
                    ? Math.min(textHeight, height) : textHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CanvasUtils.drawTextMultiLine(canvas, mText, textRect(getWidth(), getHeight()),
                LINE_HEIGHT_MULTIPLIER, mPaint);
    }

    private RectF textRect(float width, float height) {
        return new RectF(getPaddingLeft(), getPaddingTop(),
                width - getPaddingRight(), height - getPaddingBottom());
    }
}
