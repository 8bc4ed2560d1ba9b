/*
 * Shows an in-app icon image as a floating PopupWindow over the host activity, sized and placed
 * from an IconPanel, and removes itself when the icon is tapped away or torn down. The fragment's
 * own view is empty; onResume and portrait rotations go through constructAndPresentPopupWindow,
 * then preshow, then show, which builds the views and posts sizing and display to the decor view's
 * message queue. Tap and dismiss events are forwarded to the Stage icon presenter, which decides
 * when to call tearDownWithAnimation. Shared flags keep presentation from running twice, stop it
 * after teardown, and stop fragment removal once state is saved or removal has already run.
 */
package io.repro.android.message;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.actor.ActorIconPresenterInterface;
import io.repro.android.actor.Stage;
import io.repro.android.message.model.IconPanel;
import io.repro.android.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

@TargetApi(14)
@SuppressLint("ClickableViewAccessibility")
public class IconFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the serialized IconPanel and onCreate reads it
     * back.
     */
    private static final String ICON_POPUP_KEY = "io.repro.android.message.IconFragment.ICON_POPUP_KEY";

    /**
     * Stays null if onCreate returns early on missing arguments or activity, which makes preshow
     * report failure.
     */
    private IconPanel iconPanel;

    public String iconId() {
        return iconPanel.getIconId();
    }

    public IconFragment() { }

    /**
     * Passes the panel through the arguments Bundle so onCreate can restore it; retain-instance is
     * off, so the fragment is rebuilt with its activity rather than kept across it.
     */
    public static IconFragment newInstance(IconPanel iconPanel) {
        IconFragment iconFragment = new IconFragment();
        iconFragment.setRetainInstance(false);

        Bundle iconArguments = new Bundle();
        iconArguments.putSerializable(ICON_POPUP_KEY, iconPanel);
        iconFragment.setArguments(iconArguments);

        return iconFragment;
    }

    // Close button size
    private static final int CLOSE_BUTTON_SIZE_DP = 24;

    // General variables
    private int currentOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Held weakly so tearDownWithAnimation can animate the popup content only while it still
     * exists, falling back to an immediate hide once it has been collected.
     */
    private WeakReference<RelativeLayout> popupInternalRootView;
    private PopupWindow popupWindow;
    /**
     * Set as soon as a presentation attempt starts, not when the window is really shown, so
     * repeated resumes or layout callbacks do not build a second popup; only dismissPopUpWindow
     * and onResume with no window clear it.
     */
    private boolean iconPopupIsVisibleOnScreen;
    /**
     * Once true, disconnectFragmentView does nothing, so the fragment is removed at most once and
     * never after onSaveInstanceState.
     */
    private boolean cleanedUp;
    /**
     * One-way flag set by tearDownWithAnimation; it blocks any later presentation and any second
     * teardown.
     */
    private boolean wasTornDown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iconPopupIsVisibleOnScreen = false;
        cleanedUp = false;

        Bundle arguments = getArguments();
        if (arguments == null) {
            Log.e("arguments of IconFragment is null.");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            Log.e("Failed to show In-App message: something goes wrong while creating Fragment");
            return;
        }

        // Registers this fragment with the presenter under the icon id before any presentation, so
        // later UI responses and teardown calls can find it.
        iconPanel = (IconPanel) arguments.getSerializable(ICON_POPUP_KEY);
        Stage.stage().iconPresenter().newFragmentForIconWasCreated(iconPanel.getIconId(), this, activity);
        currentOrientation = activity.getApplicationContext().getResources().getConfiguration().orientation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final Activity activity = getActivity();
        if (activity != null) {
            // Returns an empty placeholder view because the icon lives in a separate PopupWindow,
            // not in the fragment's layout; the container fallback is only reached when no
            // activity is attached.
            return new View(activity.getApplicationContext());
        }
        return new View(container.getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        currentOrientation = getResources().getConfiguration().orientation;

        // A window dismissed while paused leaves the flag stale; clearing it here lets this resume
        // present again.
        if (popupWindow == null) {
            iconPopupIsVisibleOnScreen = false;
        }

        // Icons are only presented in portrait; a later rotation to portrait is handled by
        // onConfigurationChanged.
        if (!isPortrait()) {
            Log.d("ICON is not presented while the activity is in landscape orientation.");
            return;
        }

        constructAndPresentPopupWindow();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotations that keep the stored orientation are ignored, so only a real
        // portrait/landscape switch rebuilds or hides the popup.
        if (newConfig.orientation == currentOrientation) {
            return;
        }
        currentOrientation = newConfig.orientation;

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        final View decorRootView = window.getDecorView();
        if (decorRootView == null) {
            return;
        }
        // Waits for the next global layout so the decor view already has its new size before the
        // popup is measured; the listener removes itself so it runs once per rotation.
        decorRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                decorRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (isPortrait()) {
                    constructAndPresentPopupWindow();
                }
                else {
                    dismissPopUpWindow();
                }
            }
        });
    }

    private boolean isPortrait() {
        return this.currentOrientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private void constructAndPresentPopupWindow() {
        if (wasTornDown) {
            return;
        }
        // Guards against a second popup when onResume and a rotation both try to present.
        if (iconPopupIsVisibleOnScreen) {
            return;
        }

        iconPopupIsVisibleOnScreen = true;
        // On failure the half-built window is dismissed, the fragment removed, and the presenter
        // told so it can react to the icon not appearing.
        final boolean result = preshow();
        if (!result) {
            dismissPopUpWindow();
            disconnectFragmentView();
            Stage.stage().iconPresenter().informAboutFailureToPresent(iconPanel.getIconId());
        }
    }

    private boolean preshow() {
        if (iconPanel == null) {
            return false;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }

        final FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager == null) {
            return false;
        }

        final View decorRootView = activity.getWindow().getDecorView();
        if (decorRootView == null) {
            return false;
        }

        final Resources resources = activity.getResources();
        final Point displaySize = new Point();
        // With security insets ignored the whole display size is used; otherwise the visible
        // display frame, which leaves out areas such as the system bars, becomes the reference for
        // relative sizes and insets.
        if (iconPanel.isIgnoreSecurityInsets()) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getSize(displaySize);
        } else {
            final Rect usableArea = new Rect();
            decorRootView.getWindowVisibleDisplayFrame(usableArea);
            displaySize.set(usableArea.width(), usableArea.height());
        }

        // The bitmap is taken only from the panel's cache; a missing image counts as a failed
        // presentation.
        final Bitmap imageData = iconPanel.getIconImageDataFromCache(activity);
        if (imageData == null) {
            return false;
        }

        return show(
                activity,
                fragmentManager, resources,
                decorRootView, displaySize,
                this.iconPanel, imageData);
    }

    /**
     * Converts density-independent pixels to rounded physical pixels, e.g. 24 dp at a density of
     * 2.75 gives 66 px; without Resources the dp value itself is returned, rounded.
     */
    public int dpToPx(float dp) {
        Resources res = getResources();
        if (res == null) {
            return Math.round(dp);
        }

        float exact = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
        return Math.round(exact);
    }

    /**
     * A tap on the image is reported to the presenter as a primary-button response; the fragment
     * itself does nothing further here.
     */
    private void setPerformActionOnClick(View view, final String iconId) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActorIconPresenterInterface.DismissalResponse response = ActorIconPresenterInterface.DismissalResponse.PRIMARY_BUTTON;
                Stage.stage().iconPresenter().inAppMessageUiResponseReceived(response, iconId, IconFragment.this);
            }
        });
    }

    /**
     * A tap on the close button is reported as a dismiss-button response; teardown is left to the
     * presenter.
     */
    private void setCloseDialogOnClick(View view, final String iconId) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActorIconPresenterInterface.DismissalResponse response = ActorIconPresenterInterface.DismissalResponse.DISMISS_BUTTON;
                Stage.stage().iconPresenter().inAppMessageUiResponseReceived(response, iconId, IconFragment.this);
            }
        });
    }

    /**
     * Grows the view to 108 % over 150 ms on press and snaps back to normal size on release or
     * cancel; returning false leaves the event unconsumed so the click listener still fires.
     */
    private static void addOnTouchEffect(ImageView view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(150).start();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        v.animate().cancel();
                        v.setScaleX(1.0f);
                        v.setScaleY(1.0f);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Starts hidden; show makes it visible only after the popup has been placed, right before the
     * scale-in animation.
     */
    private RelativeLayout makePopUpContentContainer(Context context) {
        RelativeLayout res = new RelativeLayout(context);
        res.setId(View.generateViewId());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        res.setLayoutParams(params);
        res.setVisibility(View.GONE);
        return res;
    }

    private ImageView makeImageContentView(Context context) {
        ImageView res = new ImageView(context);
        res.setId(View.generateViewId());
        res.setClickable(true);
        res.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Fills the container on all four sides; show later adds margins to make room for an
        // extruded close button.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        res.setLayoutParams(params);
        return res;
    }

    private ImageView makeCloseBtnView(Context context, int closeButtonPos) {
        ImageView res = new ImageView(context);
        res.setId(View.generateViewId());
        res.setClickable(true);
        final int closeButtonSize = dpToPx(CLOSE_BUTTON_SIZE_DP);
        // Loads the close drawable by name through the resource lookup helper, so the drawable
        // must exist in the app's resources under that name.
        res.setImageResource(Utils.RID(context, "io_repro_android_close","drawable"));
        // Close-button position 3 anchors the button to the container's left edge; every other
        // value anchors it to the right edge, always at the top.
        int relativAnchor = (closeButtonPos == 3) ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(closeButtonSize, closeButtonSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(relativAnchor);
        res.setLayoutParams(params);
        // Negative padding, in raw pixels rather than dp, combined with CENTER_CROP lets the
        // drawable spill past the view's bounds.
        int cropPx = -8;
        res.setScaleType(ImageView.ScaleType.CENTER_CROP);
        res.setPadding(cropPx, cropPx, cropPx, cropPx);
        return res;
    }

    private boolean show(
            final Activity activity,
            FragmentManager fragmentManager, Resources resources,
            final View decorRootView, final Point displaySize,
            final IconPanel panel, final Bitmap imageData) {
        RelativeLayout popupRootView = makePopUpContentContainer(activity);
        final ImageView imageView = makeImageContentView(activity);
        // Keeps a handle on the content root so tearDownWithAnimation can slide it out later.
        popupInternalRootView = new WeakReference<>(popupRootView);

        popupRootView.addView(imageView);
        imageView.setImageBitmap(imageData);

        setPerformActionOnClick(imageView, iconPanel.getIconId());
        addOnTouchEffect(imageView);


        if (panel.hasCloseButton()) {
            ImageView closeButton = makeCloseBtnView(activity, panel.getCloseButtonPosition());
            popupRootView.addView(closeButton);

            // An invisible close button has alpha 0 but stays clickable, so its corner still
            // dismisses the icon.
            closeButton.setAlpha(panel.isCloseButtonInvisible() ? 0 : 1);
            setCloseDialogOnClick(closeButton, iconPanel.getIconId());
            addOnTouchEffect(closeButton);

            // For an extruded button the image is inset by 10 dp at the top and on the button's
            // side, so the button overlaps the image corner instead of covering it; other
            // positions add no margin.
            if (panel.isCloseButtonExtruded()) {
                if (panel.getCloseButtonPosition() == 5) {
                    ViewUtils.setLayoutParamsMargin(imageView, 0, dpToPx(10), dpToPx(10), 0);
                } else if (panel.getCloseButtonPosition() == 3) {
                    ViewUtils.setLayoutParamsMargin(imageView, dpToPx(10), dpToPx(10), 0, 0);
                }
            }
        }

        // Construct the pop-up window
        final float imageRatio = (float) imageData.getWidth() / (float) imageData.getHeight();

        popupWindow = new PopupWindow(activity);
        popupWindow.setContentView(popupRootView);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (panel.isIgnoreSecurityInsets()) {
            // With security insets ignored the window may extend under the system bars, so
            // clipping to the screen's usable area is switched off and content is laid out
            // fullscreen.
            popupWindow.setClippingEnabled(false);
            popupWindow.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Sizing and placement are posted to the decor view so they run after the current layout
        // pass; by then the window may already have been dismissed, hence the null check inside.
        decorRootView.post(new Runnable() {
            @Override
            public void run() {
                if (popupWindow == null) {
                    return;
                }

                // Example: a relative ratio of 0.2 on a 1080 px wide area gives width 216, and
                // with an image ratio of 2.0 height 108; an extruded close button at density 3
                // adds 36 px to both, giving 252 × 144.
                float width = calcBaseWidth();
                float height = width / imageRatio;

                if (panel.hasCloseButton() && panel.isCloseButtonExtruded()) {
                    float extraSpaceForExtrudedCloseButton = (float) dpToPx(12);
                    width += extraSpaceForExtrudedCloseButton;
                    height += extraSpaceForExtrudedCloseButton;
                }
                
                popupWindow.setWidth((int) width);
                popupWindow.setHeight((int) height);

                Insets sysBarInsets = getSystemBarInsets();
                int horz = calcHorzInset(sysBarInsets);
                int vert = calcVertInset(sysBarInsets);

                Log.d(String.format(Locale.US, "ICON Popup position: width:%d height:%d horz:%d vert:%d", (int) width, (int) height, horz, vert));
                try {
                    // The gravity from the panel picks the screen edge and the insets offset the
                    // window from it; a BadTokenException, thrown when the activity's window token
                    // is no longer valid, is reported as a failed presentation.
                    popupWindow.showAtLocation(decorRootView, panel.getPosition(), horz, vert);
                } catch (WindowManager.BadTokenException e) {
                    Log.e(e.toString());
                    Stage.stage().iconPresenter().informAboutFailureToPresent(panel.getIconId());
                    return;
                }
                
                popupRootView.setVisibility(View.VISIBLE);
                // Scales the content from nothing to full size around the popup's centre, starting
                // 200 ms after display and lasting 400 ms, with a bouncy easing.
                ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, width/2.0f, height/2.0f);
                scale.setInterpolator(new SineBounceInterpolator());
                scale.setDuration(400);
                scale.setStartOffset(200);
                
                popupRootView.startAnimation(scale);
            }
            
            private float calcBaseWidth() {
                if (panel.isSizeRatioRelative()) {
                    // A relative size is a fraction of the reference width; otherwise the same
                    // value is read as dp.
                    return displaySize.x * panel.getSizeRatio();
                } else {
                    return dpToPx(panel.getSizeRatio());
                }
            }

            private Insets getSystemBarInsets() {
                    WindowInsetsCompat wic = ViewCompat.getRootWindowInsets(decorRootView);
                    // Falls back to zero insets when the decor view has no root window insets yet,
                    // for example before it is attached.
                    return (wic != null) ? wic.getInsets(WindowInsetsCompat.Type.systemBars()) : Insets.NONE;
            }
            
            private int calcHorzInset(Insets sysBarInsets) {
                final int pos = panel.getPosition();
                // A gravity of exactly TOP or BOTTOM carries no horizontal edge, so no horizontal
                // offset is applied; combined values such as TOP|LEFT still get one.
                if (pos == Gravity.TOP || pos == Gravity.BOTTOM) {
                    return 0;
                }
                int res = 0;
                if (!panel.isIgnoreSecurityInsets()) {
                    // We do not include the sysBarInsets in ignoreSecurity case
                    res += ((pos & Gravity.LEFT) == Gravity.LEFT) ? sysBarInsets.left : 0;
                    res += ((pos & Gravity.RIGHT) == Gravity.RIGHT) ? sysBarInsets.right : 0;
                }
                if (panel.isHorizontalInsetRelative()) {
                    // Example: a relative inset of 0.05 on a 1080 px wide area adds 54 px on top
                    // of any system bar inset for that edge.
                    res += (int) (displaySize.x * panel.getHorizontalInset());
                }
                else {
                    res += dpToPx(panel.getHorizontalInset());
                }
                return res;
            }
            
            private int calcVertInset(Insets sysBarInsets) {
                final int pos = panel.getPosition();
                // A gravity of exactly LEFT or RIGHT carries no vertical edge, so the vertical
                // offset stays 0.
                if (pos == Gravity.LEFT || pos == Gravity.RIGHT) {
                    return 0;
                }
                int res = 0;
                if (!panel.isIgnoreSecurityInsets()) {
                    // We do not include the sysBarInsets in ignoreSecurity case
                    res += ((pos & Gravity.BOTTOM) == Gravity.BOTTOM) ? sysBarInsets.bottom : 0;
                    res += ((pos & Gravity.TOP) == Gravity.TOP) ? sysBarInsets.top : 0;
                }
                if (panel.isVerticalInsetRelative()) {
                    // Relative vertical insets scale with the reference height, absolute ones are
                    // read as dp, mirroring calcHorzInset.
                    res += (int) (displaySize.y * panel.getVerticalInset());
                }
                else {
                    res += dpToPx(panel.getVerticalInset());
                }
                return res;
            }
        });

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After state is saved a fragment transaction commit would throw, so removal is marked as
        // done and disconnectFragmentView will skip it.
        cleanedUp = true;
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Dismisses the popup before the fragment goes away so the window does not outlive its
        // activity.
        dismissPopUpWindow();
        super.onDestroy();
    }

    /**
     * Damped-oscillation easing 1 − e^(−8t)·cos(12t): 0 at t = 0, about 1.12 near t = 0.26 so the
     * icon briefly overshoots full size, and about 0.9997 at t = 1.
     */
    private static class SineBounceInterpolator implements Interpolator  {

        public SineBounceInterpolator() {
        }

        public float getInterpolation(float t) {
            t = (float)(-1 * (Math.pow(Math.E, -8 * t) * Math.cos(12 * t)) + 1);
            return t;
        }
    }

    private void putBorderAroundView(View view, int color) {
        GradientDrawable borderDrawable = new GradientDrawable();
        borderDrawable.setColor(Color.TRANSPARENT);
        borderDrawable.setStroke(4, color);
        view.setBackground(borderDrawable);
    }

    /**
     * Builds the exit slide: right-aligned icons move one parent width to the right, left-aligned
     * ones one width to the left, tested in that order; otherwise bottom-aligned icons move one
     * parent height down and all others one height up.
     */
    private TranslateAnimation slideOutAnimationBasedOnPosition(int pos) {
        float x = 0.0f;
        float y = 0.0f;

        if ((pos & Gravity.RIGHT) == Gravity.RIGHT) {
            x = 1.0f;
            return new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_PARENT,  x,
                    Animation.RELATIVE_TO_SELF,  y,
                    Animation.RELATIVE_TO_SELF,  y
            );
        } else if ((pos & Gravity.LEFT) == Gravity.LEFT) {
            x = -1.0f;
            return new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_PARENT,  x,
                    Animation.RELATIVE_TO_SELF,  y,
                    Animation.RELATIVE_TO_SELF,  y
            );
        } else if ((pos & Gravity.BOTTOM) == Gravity.BOTTOM) {
            y = 1.0f;
        } else {
            y = -1.0f;
        }
        // Here the X values stay 0 and only the last argument moves the view by y parent heights
        // on the Y axis.
        return new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, x,
                Animation.RELATIVE_TO_SELF,  x,
                Animation.RELATIVE_TO_SELF,  x,
                Animation.RELATIVE_TO_PARENT,  y
        );
    }

    /**
     * Runs at most once; without animation, or when the content view is gone, it hides at once,
     * and otherwise the popup is dismissed and the fragment removed only when the slide ends.
     */
    public void tearDownWithAnimation(boolean withAnimation) {
        if (wasTornDown) {
            return;
        }

        wasTornDown = true;
        if (!withAnimation) {
            hideWithoutAnimation();
            return;
        }

        if (popupInternalRootView == null) {
            hideWithoutAnimation();
            return;
        }

        RelativeLayout popupRootView = popupInternalRootView.get();
        if (popupRootView == null) {
            hideWithoutAnimation();
            return;
        }

        TranslateAnimation slideOutRight = this.slideOutAnimationBasedOnPosition(iconPanel.getPosition());
        // Slides out over 300 ms, accelerating, after a 100 ms delay.
        slideOutRight.setDuration(300);
        slideOutRight.setInterpolator(new AccelerateInterpolator());
        slideOutRight.setStartOffset(100);
        slideOutRight.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }

            @Override public void onAnimationRepeat(Animation animation) { }

            @Override public void onAnimationEnd(Animation animation) {
                dismissPopUpWindow();
                disconnectFragmentView();
            }
        });

        popupRootView.startAnimation(slideOutRight);
    }

    private void hideWithoutAnimation() {
        dismissPopUpWindow();
        disconnectFragmentView();
    }

    private void dismissPopUpWindow() {
        // Safe to call repeatedly; it also clears the presenting flag so a later resume or
        // rotation can present again unless teardown has happened.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        iconPopupIsVisibleOnScreen = false;
    }
    
    private void disconnectFragmentView() {
        if (cleanedUp) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        // Commit can throw IllegalStateException, for example when state has been saved; the
        // failure is only logged and cleanedUp is still set, so removal is never retried.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        try {
            transaction.remove(this).commit();
        } catch (IllegalStateException e) {
            Log.v("Fragment transaction failed.", e);
        }
        cleanedUp = true;
    }

}
