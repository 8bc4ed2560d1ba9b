/*
 * Static helpers that change a view's background, its LayoutParams size and margins, and that look
 * up an activity's root view. Each setter edits the view's existing LayoutParams in place and then
 * passes the same object back through setLayoutParams. A null view, or margin params of the wrong
 * type, goes to Assert.assertFailed and leaves the view unchanged.
 */
package io.repro.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import io.repro.android.Assert;

public class ViewUtils {
    @SuppressLint("NewApi")
    public static void setBackground(View v, Drawable d) {
        if (v == null) {
            return;
        }

        // View.setBackground exists only from API level 16, so older devices use the deprecated
        // setBackgroundDrawable; the version check is why the NewApi lint warning is suppressed
        // above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(d);
        } else {
            v.setBackground(d);
        }
    }

    /**
     * Copies size.x into width and size.y into height, so Point(100, 50) gives a 100 by 50 layout.
     */
    public static void setLayoutParamsSize(View v, Point size) {
        if (v == null) {
            Assert.assertFailed("v should not be null");
            return;
        }

        // The view must already have LayoutParams, normally from being inflated or added to a
        // parent.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = size.x;
        lp.height = size.y;
        // Handing the edited params back through setLayoutParams makes the view request a new
        // layout; changing the fields alone would not trigger one.
        v.setLayoutParams(lp);
    }

    /**
     * Takes width and height separately and otherwise matches the Point overload.
     */
    public static void setLayoutParamsSize(View v, int w, int h) {
        if (v == null) {
            Assert.assertFailed("v should not be null");
            return;
        }

        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = w;
        lp.height = h;
        v.setLayoutParams(lp);
    }

    /**
     * Changes only the width and keeps the existing height.
     */
    public static void setLayoutParamsWidth(View v, int w) {
        if (v == null) {
            Assert.assertFailed("v should not be null");
            return;
        }

        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = w;
        v.setLayoutParams(lp);
    }

    /**
     * Changes only the height and keeps the existing width.
     */
    public static void setLayoutParamsHeight(View v, int h) {
        if (v == null) {
            Assert.assertFailed("v should not be null");
            return;
        }

        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.height = h;
        v.setLayoutParams(lp);
    }

    /**
     * Sets all four margins at once.
     */
    public static void setLayoutParamsMargin(View v, int left, int top, int right, int bottom) {
        if (v == null) {
            Assert.assertFailed("v should not be null");
            return;
        }

        // A null LayoutParams also fails this instanceof test, so a view without params is
        // reported here rather than dereferenced.
        if (!(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            Assert.assertFailed("the LayoutParams of v should be ViewGroup.MarginLayoutParams");
            return;
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.leftMargin = left;
        lp.topMargin = top;
        lp.rightMargin = right;
        lp.bottomMargin = bottom;
        v.setLayoutParams(lp);
    }

    /**
     * Each single-side setter runs the same two checks and changes one margin, leaving the other
     * three as they were.
     */
    public static void setLayoutParamsMarginLeft(View v, int left) {
        if (v == null) {
            Assert.assertFailed("v should not be null");
            return;
        }

        if (!(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            Assert.assertFailed("the LayoutParams of v should be ViewGroup.MarginLayoutParams");
            return;
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.leftMargin = left;
        v.setLayoutParams(lp);
    }

    public static void setLayoutParamsMarginTop(View v, int top) {
        if (v == null) {
            Assert.assertFailed("v should not be null");
            return;
        }

        if (!(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            Assert.assertFailed("the LayoutParams of v should be ViewGroup.MarginLayoutParams");
            return;
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.topMargin = top;
        v.setLayoutParams(lp);
    }

    public static void setLayoutParamsMarginRight(View v, int right) {
        if (v == null) {
            Assert.assertFailed("v should not be null");
            return;
        }

        if (!(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            Assert.assertFailed("the LayoutParams of v should be ViewGroup.MarginLayoutParams");
            return;
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.rightMargin = right;
        v.setLayoutParams(lp);
    }

    public static void setLayoutParamsMarginBottom(View v, int bottom) {
        if (v == null) {
            Assert.assertFailed("v should not be null");
            return;
        }

        if (!(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            Assert.assertFailed("the LayoutParams of v should be ViewGroup.MarginLayoutParams");
            return;
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.bottomMargin = bottom;
        v.setLayoutParams(lp);
    }

    /**
     * Returns null when the activity, its window or its decor view is missing.
     */
    public static View getRootView(final Activity activity) {
        if (activity == null) {
            return null;
        }

        final Window window = activity.getWindow();
        if (window == null) {
            return null;
        }

        // peekDecorView does not create the decor view, so this returns null when called before
        // the activity's content exists.
        final View decorView = window.peekDecorView();
        if (decorView == null) {
            return null;
        }

        // Walks up from the decor view to the topmost view of the hierarchy it is attached to.
        final View rootView = decorView.getRootView();

        return rootView;
    }
}
