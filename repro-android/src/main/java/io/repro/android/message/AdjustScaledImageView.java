/*
 * Measures the view from the drawable's intrinsic size, scaled by ImageUtils.calculateScaledBounds
 * with aspect-fit into the width limit and any height limit. If there is no drawable, no width
 * limit, or the scaled bounds are invalid, it falls back to ImageView's own measuring. The
 * constructors only pass their arguments to ImageView.
 */
package io.repro.android.message;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import io.repro.android.util.ImageUtils;

/**
 * An ImageView that measures itself to the largest size with its image's aspect ratio that fits
 * the space offered by its parent.
 */
public class AdjustScaledImageView extends ImageView {

    public AdjustScaledImageView(Context context) {
        super(context);
    }

    public AdjustScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustScaledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without an image or a width limit, ImageView's own measuring applies.
        Drawable drawable = getDrawable();
        if (drawable == null || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // An unspecified height is treated as Integer.MAX_VALUE, so only the width limit
        // constrains the fit.
        int maxHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);
        ImageUtils.Bounds bounds = ImageUtils.calculateScaledBounds(
                new ImageUtils.Bounds(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new ImageUtils.Bounds(MeasureSpec.getSize(widthMeasureSpec), maxHeight),
                ImageUtils.BoundsScaleOptions.ASPECT_FIT_SCALE);
        if (!bounds.isValid()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The scaled size is set directly, so the view takes it whatever the spec modes are,
        // including EXACTLY.
        setMeasuredDimension(bounds.getWidth(), bounds.getHeight());
    }
}
