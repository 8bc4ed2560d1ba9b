package io.repro.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

/**
 * Static helpers for display metrics and for scaling an image's bounds into a destination box.
 */
public class ImageUtils {

    private ImageUtils() {}

    /**
     * Converts dp to pixels for the context's display, rounded to the nearest pixel.
     */
    public static int getPixelFromDip(Context context, float dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * True when the screen size class is large or xlarge.
     */
    public static boolean isLargeDisplay(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * A width and height in pixels. Valid only when both are positive.
     */
    public static class Bounds {
        private final int mWidth;
        private final int mHeight;

        public Bounds(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public boolean isValid() {
            return mWidth > 0 && mHeight > 0;
        }
    }

    public enum BoundsScaleOptions {
        /** Width becomes the destination width; the destination height is ignored. */
        FIT_TO_WIDTH_SCALE,
        /** The largest size that fits inside the destination box. */
        ASPECT_FIT_SCALE
    }

    /**
     * Scales src keeping its aspect ratio. Returns invalid bounds (0 x 0) when src or dest is
     * invalid; a result rounded down to 0 is invalid too.
     */
    public static Bounds calculateScaledBounds(Bounds src, Bounds dest, BoundsScaleOptions option) {
        if (src == null || dest == null || !src.isValid() || !dest.isValid()) {
            return new Bounds(0, 0);
        }
        double scale = (double) dest.getWidth() / src.getWidth();
        if (option == BoundsScaleOptions.ASPECT_FIT_SCALE) {
            scale = Math.min(scale, (double) dest.getHeight() / src.getHeight());
        }
        return new Bounds((int) Math.round(src.getWidth() * scale), (int) Math.round(src.getHeight() * scale));
    }
}
