/*
 * Draws the page indicator as a row of dots, one per page, centered both ways in the view. The dot
 * at mPosition is opaque white and the others are white at alpha 64. Callers set the count and
 * position through the setters, which do not call invalidate, so changes appear on the next draw.
 */
package io.repro.android.message;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import io.repro.android.Utils;

public class PagerIndicatorView extends View {
    private int mViewCount;
    private int mPosition;

    private Paint mSelectedPaint;
    private Paint mUnselectedPaint;

    private static final int COLOR = 0xFFFFFFFF;

    public PagerIndicatorView(Context context) {
        super(context);
        initialize();
    }

    public PagerIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PagerIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        mSelectedPaint = new Paint();
        mSelectedPaint.setStrokeWidth(1);
        mSelectedPaint.setStrokeCap(Paint.Cap.ROUND);
        mSelectedPaint.setColor(COLOR);
        mSelectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mSelectedPaint.setAntiAlias(true);

        // Copies the selected paint so the stroke, cap, style and antialiasing match, then
        // overrides only the color.
        mUnselectedPaint = new Paint(mSelectedPaint);
        // Keeps the white RGB but sets the alpha to 64 out of 255, so unselected dots are faint.
        mUnselectedPaint.setColor(Color.argb(64, Color.red(COLOR), Color.green(COLOR), Color.blue(COLOR)));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Context context = getContext();
        Resources res = context.getResources();

        int width = getWidth(), height = getHeight();

        // The spacing and radius are read from dimension resources on every draw.
        int distance = res.getDimensionPixelSize(
                Utils.RID(context, "io_repro_android_view_pager_indicator_distance", "dimen")
        );
        int radius = res.getDimensionPixelSize(
                Utils.RID(context, "io_repro_android_view_pager_indicator_radius", "dimen")
        );

        for (int i = 0; i < mViewCount; i++) {
            // The row is centered by offsetting half the leftover width; for example, a width of
            // 100, a count of 3 and a distance of 20 give (100 - 40) / 2 = 30, so the dots sit at
            // 30, 50 and 70.
            float x = (width - (mViewCount - 1) * distance) / 2 + i * distance;
            float y = height / 2.0f;
            // A position outside 0 to count - 1 selects no dot, so all dots are drawn faint.
            Paint p = (i == mPosition)
                    ? mSelectedPaint
                    : mUnselectedPaint;

            canvas.drawCircle(x, y, radius, p);
        }
    }

    public void setViewCount(int viewCount) {
        mViewCount = viewCount;
    }

    public void setPosition(int position) {
        mPosition = position;
    }
}
