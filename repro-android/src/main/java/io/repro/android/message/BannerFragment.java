/*
 * Shows an in-app message as a banner in a PopupWindow pinned to the top of the activity window,
 * hosted by a retained fragment whose own view is an empty placeholder. The message arrives in the
 * arguments, is claimed through CTAController in onCreate, and onResume calls show(). show() fills
 * the layout and posts a runnable that sizes and places the popup, then schedules DisplayMini to
 * animate it in; when the scale animation ends, Remover is scheduled to close the banner through
 * the controller. Taps, upward flings and hide() end the banner, while onPause,
 * onSaveInstanceState and orientation changes coordinate through the shared flags, handler and
 * pending runnables.
 */
package io.repro.android.message;

import android.animation.Animator;
import android.animation.AnimatorInflater;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;
import io.repro.android.util.ViewUtils;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
@SuppressLint("ClickableViewAccessibility")
public class BannerFragment extends Fragment implements CTAController.CTAView {

    /**
     * Retain-instance keeps this object, and so its flags, popup and pending runnables, across
     * activity recreation; the message travels as a Serializable argument under
     * IN_APP_MESSAGE_KEY.
     */
    static BannerFragment newInstance(InAppMessage message) {
        BannerFragment fragment = new BannerFragment();
        fragment.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putSerializable(IN_APP_MESSAGE_KEY, message);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mShown = false;
        this.mCleanedUp = false;
        this.mOnceShowAnimationStarted = false;
        this.mOnceHideAnimationStarted = false;

        this.mHandler = new Handler();
        // uptimeMillis is the clock Handler.postAtTime uses, so Remover's deadline counts from
        // fragment creation, not from the end of the show animation.
        this.mCreateTime = SystemClock.uptimeMillis();

        Bundle savedInState = getArguments();
        // Returning early leaves mInAppMessage null, so a later show() returns false.
        if (savedInState == null) {
            Log.e("arguments of BannerFragment is null.");
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            Log.e("Failed to show In-App message: something goes wrong while creating Fragment");
            return;
        }

        mInAppMessage = (InAppMessage)savedInState.getSerializable(IN_APP_MESSAGE_KEY);

        mCTAController = new CTAController(this, mInAppMessage);
        // The claim is made before any view exists; onResume releases it with clearDisplayState
        // when show() fails.
        mCTAController.claimThisMessageShouldDisplay();

        // Stored so reLayoutOnOrientationChanges can tell a real orientation change from a repeat
        // notification.
        mCurrentOrientation = activity.getApplicationContext().getResources().getConfiguration().orientation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            // The banner lives in a PopupWindow, not in this hierarchy, so an empty View is enough
            // here.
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

        // mCleanedUp is set by onSaveInstanceState or cleanUpView; when state was saved before
        // removal could commit, the fragment removes itself on the next resume instead of showing
        // again.
        if (mCleanedUp) {
            Activity activity = getActivity();
            if (activity == null)
                return;

            FragmentManager fragmentManager = activity.getFragmentManager();
            if (fragmentManager == null)
                return;

            try {
                fragmentManager.beginTransaction().remove(this).commit();
            } catch (IllegalStateException e) {
                Log.v("Fragment transaction failed.", e);
            }
            return;
        }

        // mShown becomes true even when show() fails, so the failure cleanup runs once; onPause
        // resets it, so each resume after a pause re-shows the banner.
        if (!mShown) {
            boolean isSucceeded = show();
            mShown = true;

            if (!isSucceeded) {
                removeWindowAndCallbacks();
                cleanUpView();
                mCTAController.clearDisplayState();
            }
            return;
        }

        // Reached only when resumed while still marked shown, so the only remaining work is
        // adapting to a rotation.
        reLayoutOnOrientationChanges();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        reLayoutOnOrientationChanges();
    }

    /**
     * Both onResume and onConfigurationChanged call this; updating mCurrentOrientation first makes
     * the second call a no-op. The popup is rebuilt without animation or fragment removal, and
     * skipped once the closing animation has begun so a banner on its way out is not revived.
     */
    private void reLayoutOnOrientationChanges() {
        int orientation = getResources().getConfiguration().orientation;
        if (mCurrentOrientation != orientation) {
            mCurrentOrientation = orientation;
            if (!mOnceHideAnimationStarted) {
                hide(false, false);
                show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After state is saved a fragment transaction commit throws IllegalStateException, so this
        // flag makes cleanUpView skip removal and leaves it to onResume.
        mCleanedUp = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses the popup and cancels pending runnables but keeps the fragment; clearing
        // mShown lets the next onResume show it again.
        mShown = false;
        hide(false, false);
    }

    /**
     * Returns false only for a missing message, activity, decor view or panel; true means
     * placement was posted, not that the popup appeared, since showAtLocation can still fail
     * inside the runnable.
     */
    private boolean show() {

        InAppMessage message = mInAppMessage;
        if (message == null) {
            return false;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }

        final View rootView = activity.getWindow().getDecorView();
        if (rootView == null) {
            return false;
        }

        Context context = activity.getApplicationContext();
        Resources resources = context.getResources();

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        RelativeLayout popupRootView = (RelativeLayout)activity.getLayoutInflater().inflate(Utils.RID(context, "io_repro_android_activity_message_mini_popup_root", "layout"), null, false);
        final LinearLayout inAppView = (LinearLayout)popupRootView.findViewById(Utils.RID(context, "io_repro_android_activity_message_mini_wrapper", "id"));

        TextView text = (TextView)inAppView.findViewById(Utils.RID(context, "io_repro_android_message_title", "id"));
        ImageView notifImage = (ImageView)inAppView.findViewById(Utils.RID(context, "io_repro_android_message_image", "id"));

        // Held weakly so DisplayMini, Remover and hide() stop quietly once the view has been
        // collected.
        mInAppViewRef = new WeakReference<>(inAppView);

        Panel panel = message.getPanel();
        if (panel == null) {
            return false;
        }

        int imageViewSideSize = resources.getDimensionPixelSize(Utils.RID(context, "io_repro_android_banner_image_view_side_size", "dimen"));
        int popupHeight = resources.getDimensionPixelSize(Utils.RID(context, "io_repro_android_banner_height", "dimen"));
        // Centres the image vertically, rounding up: a 50 px banner with a 41 px image gives (50 -
        // 41 + 1) / 2 = 5 rather than 4. The same margin goes into three of the four margin
        // arguments, with 0 in the other.
        int sideTopBottomMargin = (popupHeight - imageViewSideSize + 1) / 2; // round up
        ViewUtils.setLayoutParamsMargin(notifImage, sideTopBottomMargin, sideTopBottomMargin, 0, sideTopBottomMargin);

        text.setText(panel.getBody());
        text.setTextColor(panel.getBodyTextColor());
        // Without a stored image the ImageView keeps whatever the layout gives it.
        Pair<String, Bitmap> imagePair = ImageStore.getInstance(context).getPanelImage(panel);
        Bitmap image = imagePair != null ? imagePair.second : null;
        if (image != null) {
            notifImage.setImageBitmap(image);
        }

        mPopupWindow = new PopupWindow(activity);
        mPopupWindow.setContentView(popupRootView);
        mPopupWindow.setHeight(popupHeight);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Placement is deferred by posting to the decor view; if the popup was dismissed before
        // this runs, removeWindowAndCallbacks has already nulled mPopupWindow and nothing is
        // shown.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (mPopupWindow == null) {
                    // popup already dismissed
                    return;
                }

                int y;
                // With FLAG_LAYOUT_NO_LIMITS the window extends under the status bar, so the
                // banner is pushed down by the platform status_bar_height dimension (0 if not
                // found); otherwise it uses the top of the visible display frame.
                if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) == WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                {
                    int statusBarHeight = 0;
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        statusBarHeight =  getResources().getDimensionPixelSize(resourceId);
                    }

                    y = statusBarHeight;
                } else {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    y = r.top;
                }

                Display display = activity.getWindowManager().getDefaultDisplay();

                Point displaySize = new Point();
                display.getSize(displaySize);

                // For a 1080 px wide display, widthMargin is 216, the popup is 1296 px wide and
                // 216 px of right padding keeps the content within the 1080 px screen.
                int widthMargin = displaySize.x / 5;

                mPopupWindow.setWidth(displaySize.x + widthMargin);
                inAppView.setPadding(0, 0, widthMargin, 0); // mini panel appear from right side

                try {
                    // BadTokenException is thrown when the activity window can no longer host a
                    // popup; returning here means DisplayMini is never scheduled.
                    mPopupWindow.showAtLocation(rootView, Gravity.LEFT | Gravity.TOP, 0, y);
                } catch (WindowManager.BadTokenException e) {
                    Log.v(e.toString());
                    return;
                }

                // The first show waits 500 ms and animates; re-shows after a pause or rotation run
                // at once with zero-length animations. The field is kept so
                // removeWindowAndCallbacks can cancel it.
                mDisplayMini = new DisplayMini(BannerFragment.this, !mOnceShowAnimationStarted);
                if (mOnceShowAnimationStarted) {
                    mHandler.post(mDisplayMini);
                } else {
                    mHandler.postDelayed(mDisplayMini, 500);
                }
            }
        });

        return true;
    }

    /**
     * Holds the fragment weakly so a pending post does not keep it alive, and gives up if the
     * fragment, activity, view or panel is gone.
     */
    private static class DisplayMini implements Runnable {
        private final WeakReference<BannerFragment> mFragmentRef;
        private final boolean mWithAnimation;

        DisplayMini(BannerFragment fragment, boolean withAnimation) {
            mFragmentRef = new WeakReference<>(fragment);
            mWithAnimation = withAnimation;
        }

        @Override
        public void run() {
            final BannerFragment fragment = mFragmentRef.get();
            if (fragment == null) {
                // already released
                return;
            }

            Activity activity = fragment.getActivity();
            if (activity == null) {
                // already released
                return;
            }

            if (fragment.mInAppViewRef == null) {
                Assert.assertFailed("fragment.mInAppViewRef should not be null.");
                return;
            }

            LinearLayout inAppView = fragment.mInAppViewRef.get();
            if (inAppView == null) {
                // already released
                return;
            }

            Context context = activity.getApplicationContext();
            Resources resources = context.getResources();

            // onDown returns true in GestureListener, which the detector needs to keep receiving
            // the rest of each gesture.
            GestureListener gestureListener = new GestureListener(fragment);
            final GestureDetector gestureDetector = new GestureDetector(activity, gestureListener);

            Panel panel = fragment.mInAppMessage.getPanel();
            if (panel == null) {
                return;
            }

            inAppView.setVisibility(View.VISIBLE);
            inAppView.setBackgroundColor(panel.getWindowBackgroundColor());
            inAppView.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                } });

            ImageView notifImage = (ImageView)inAppView.findViewById(Utils.RID(context, "io_repro_android_message_image", "id"));

            int popupHeight = resources.getDimensionPixelSize(Utils.RID(context, "io_repro_android_banner_height", "dimen"));
            // Slides the whole banner from one banner height above its place down to it, over 200
            // ms when animated.
            TranslateAnimation aniSlideDown = new TranslateAnimation(0, 0, -popupHeight, 0);
            aniSlideDown.setInterpolator(new DecelerateInterpolator());
            if (mWithAnimation) {
                aniSlideDown.setDuration(200);
            } else {
                aniSlideDown.setDuration(0);
            }

            inAppView.startAnimation(aniSlideDown);

            // Scales the image from 0 to 1 about an absolute pivot of half the banner height on
            // both axes; the 200 ms offset starts it as the slide ends, then it runs for 400 ms.
            ScaleAnimation aniScale = new ScaleAnimation(0, 1, 0, 1, popupHeight / 2.0f, popupHeight / 2.0f);
            aniScale.setInterpolator(new SineBounceInterpolator());
            if (mWithAnimation) {
                aniScale.setDuration(400);
                aniScale.setStartOffset(200);
            } else {
                aniScale.setDuration(0);
                aniScale.setStartOffset(0);
            }
            aniScale.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) { }
                @Override public void onAnimationEnd(Animation animation) {
                    // The deadline is mCreateTime + 10 s; if that time has already passed, as on a
                    // re-show after a long pause, the Remover runs almost at once.
                    fragment.mRemover = new Remover(fragment);
                    fragment.mHandler.postAtTime(fragment.mRemover, fragment.mCreateTime + BANNER_REMOVE_TIME);
                }
                @Override public void onAnimationRepeat(Animation animation) { }
            });

            notifImage.startAnimation(aniScale);
            // From now on show() skips the 500 ms delay and the animations.
            fragment.mOnceShowAnimationStarted = true;
        }
    }

    /**
     * Auto-closes the banner through the controller with false, but only while the fragment,
     * activity and banner view still exist.
     */
    private static class Remover implements Runnable {
        private final WeakReference<BannerFragment> mManagerRef;

        Remover(BannerFragment manager) {
            mManagerRef = new WeakReference<>(manager);
        }

        @Override
        public void run() {
            BannerFragment manager = mManagerRef.get();
            if (manager == null) {
                // already released
                return;
            }

            if (manager.mInAppViewRef == null) {
                return;
            }

            Activity activity = manager.getActivity();
            if (activity == null) {
                // already released
                return;
            }

            LinearLayout inAppView = manager.mInAppViewRef.get();
            if (inAppView == null) {
                // already released
                return;
            }

            manager.mCTAController.closeDialog(false);
        }
    }

    /**
     * Public close path: animates the banner out and then removes the fragment.
     */
    @Override
    public void hide() {
        hide(true, true);
    }

    /**
     * Does nothing if the activity or view is gone. The animated path dismisses and cleans up only
     * when the animator ends or is cancelled, and sets mOnceHideAnimationStarted so rotations stop
     * re-showing; the other path acts immediately.
     */
    private void hide(boolean animated, final boolean cleanUp) {

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (mInAppViewRef == null) {
            return;
        }

        LinearLayout inAppView = mInAppViewRef.get();
        if (inAppView == null) {
            return;
        }

        Context context = activity.getApplicationContext();

        if (animated) {
            Animator animator = AnimatorInflater.loadAnimator(context, Utils.RID(context, "io_repro_android_slide_down", "anim"));
            animator.setTarget(inAppView);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    removeWindowAndCallbacks();
                    if (cleanUp) {
                        cleanUpView();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    removeWindowAndCallbacks();
                    if (cleanUp) {
                        cleanUpView();
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
            mOnceHideAnimationStarted = true;
        } else {
            removeWindowAndCallbacks();
            if (cleanUp) {
                cleanUpView();
            }
        }
    }

    /**
     * Safe to call repeatedly: nulling each field means later calls skip it, and the posted
     * placement runnable sees the popup as dismissed. Removing the callbacks stops a pending
     * display or auto-close.
     */
    private void removeWindowAndCallbacks() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }

        if (mRemover != null) {
            mHandler.removeCallbacks(mRemover);
            mRemover = null;
        }

        if (mDisplayMini != null) {
            mHandler.removeCallbacks(mDisplayMini);
            mDisplayMini = null;
        }
    }

    /**
     * Runs its removal at most once; mCleanedUp is set even when the manager is null or the commit
     * threw, in which case onResume tries the removal again.
     */
    private void cleanUpView() {
        if (!mCleanedUp) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            FragmentManager manager = activity.getFragmentManager();
            if (manager != null) {
                FragmentTransaction transaction = manager.beginTransaction();

                try {
                    transaction.remove(this).commit();
                } catch (IllegalStateException e) {
                    Log.v("Fragment transaction failed.", e);
                }
            }
            mCleanedUp = true;
        }
    }

    private static class GestureListener implements GestureDetector.OnGestureListener  {
        private final WeakReference<BannerFragment> mManagerRef;

        GestureListener(BannerFragment manager) {
            mManagerRef = new WeakReference<>(manager);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            BannerFragment manager = mManagerRef.get();
            if (manager == null) {
                return false;
            }
            // A single tap runs the message's first action, index 0.
            return manager.mCTAController.performAction(0);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
            // Screen y grows downward, so negative vY is an upward fling, which closes with true;
            // every fling is reported as consumed.
            if (vY < 0) {
                BannerFragment manager = mManagerRef.get();
                if (manager != null) {
                    manager.mCTAController.closeDialog(true);
                }
            }
            return true;
        }
    }

    private static class SineBounceInterpolator implements Interpolator {
        public SineBounceInterpolator() { }

        public float getInterpolation(float input) {
            // Computes 1 - e^(-8t)·cos(12t): 0 at t = 0, about 1.08 at t = 0.3 (an overshoot), and
            // about 0.9997 at t = 1, giving a damped bounce.
            return (float)-(Math.pow(Math.E, -8.0f * input) * Math.cos(12.0f * input)) + 1;
        }
    }

    private static final String IN_APP_MESSAGE_KEY = "io.repro.android.message.BannerFragment.IN_APP_MESSAGE_KEY";

    /**
     * Measured on the uptime clock from mCreateTime, not from when the banner became visible.
     */
    private static final int BANNER_REMOVE_TIME = 10 * 1000;

    private Handler mHandler;
    private long mCreateTime;
    /**
     * True once show() has run in the current resume; reset by onPause.
     */
    private boolean mShown;
    /**
     * Set after DisplayMini first runs; later shows are immediate and unanimated.
     */
    private boolean mOnceShowAnimationStarted;
    /**
     * Set once the closing animator starts; blocks rebuilds on rotation.
     */
    private boolean mOnceHideAnimationStarted;
    private WeakReference<LinearLayout> mInAppViewRef;
    private PopupWindow mPopupWindow;
    private Remover mRemover;
    private DisplayMini mDisplayMini;
    /**
     * True once removal was attempted or state was saved; onResume then removes the fragment
     * instead of showing it.
     */
    private boolean mCleanedUp;
    private InAppMessage mInAppMessage = null;
    private CTAController mCTAController = null;

    private int mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;
}
