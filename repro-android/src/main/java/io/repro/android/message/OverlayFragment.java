/*
 * Shows an in-app message as a full-window dialog and fills it in once the message image has
 * loaded. onCreateDialog builds the dialog and reads the message from the fragment arguments.
 * While mOnProgress is true, only the layout with its progress view is set. A shared background
 * thread fetches the panel image, then either calls CTAController.crashDialog or clears
 * mOnProgress and binds the title, body, image and buttons on the UI thread. mOnProgress and
 * mIsLayoutCompleted are saved across recreation, and button, close and back-key actions are
 * passed to CTAController.
 */
package io.repro.android.message;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;
import io.repro.android.util.ViewUtils;

import java.util.concurrent.ExecutorService;

/**
 * Serves as the CTAView that CTAController drives; hide() is the only CTAView method shown, and it
 * dismisses the dialog.
 */
public class OverlayFragment extends android.app.DialogFragment implements CTAController.CTAView {

    /**
     * The argument key carries the serialized message set by newInstance; the other two keys store
     * the loading and layout flags in onSaveInstanceState.
     */
    private final static String IN_APP_MESSAGE_KEY = "io.repro.android.message.OverlayFragment.IN_APP_MESSAGE_KEY";
    private final static String ON_PROGRESS_STATE_KEY = "io.repro.android.message.OverlayFragment.ON_PROGRESS_STATE_KEY";
    private final static String IS_LAYOUT_COMPLETE_STATE_KEY = "io.repro.android.message.OverlayFragment.IS_LAYOUT_COMPLETE_STATE_KEY";

    /**
     * Read from the arguments on every onCreateDialog and null only when the arguments lack the
     * message, in which case mErrorOnCreate is set.
     */
    private InAppMessage mInAppMessage = null;
    private CTAController mCTAController = null;
    /**
     * Set in onCreateDialog when there is no message; onActivityCreated reads it and dismisses the
     * dialog.
     */
    private boolean mErrorOnCreate = false;
    /**
     * Stays true until the background fetch finds a panel image with OK status; it is written on
     * the executor thread and read on the UI thread, where it gates both binding and the back key.
     */
    private boolean mOnProgress = true;
    /**
     * Becomes true after the first full bind so later rebinds (resume, rotation, recreation) skip
     * the fade-in.
     */
    private boolean mIsLayoutCompleted = false;

    /**
     * A single static thread for all instances, so image fetches from successive overlays run one
     * after another and never in parallel.
     */
    private static final ExecutorService sExecutor = Utils.newSingleThreadExecutor("io.repro.android.message.OverlayFragment");

    /**
     * Last orientation used for layout; it picks the width percentage and lets
     * onConfigurationChanged rebind only when the orientation really changes.
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;

    static OverlayFragment newInstance(InAppMessage message) {
        OverlayFragment fragment = new OverlayFragment();

        Bundle args = new Bundle();
        args.putSerializable(IN_APP_MESSAGE_KEY, message);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog built by the superclass is discarded; a new one with the library's dialog
        // style is returned instead.
        super.onCreateDialog(savedInstanceState);

        final Activity activity = getActivity();
        if (activity == null) {
            Log.e("Failed to show In-App message: something goes wrong while creating Fragment");
            // Returning null here means no dialog is set up and no load starts.
            return null;
        }
        final Context context = activity.getApplicationContext();

        // The style id is looked up by name at runtime through Utils.RID rather than through a
        // generated R field.
        final Dialog dialog = new Dialog(activity, Utils.RID(activity, "io_repro_android_InAppDialog", "style"));

        final Window dialogWindow = dialog.getWindow();

        // check the base activity is in fullscreen mode
        // e.g. when your activity use the theme @android:style/Theme.NoTitleBar.Fullscreen
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


        // Lets the dialog draw behind the system bars; the insets listener below then zeroes the
        // decor view padding so content is not pushed in, while still passing the insets on
        // unchanged.
        WindowCompat.setDecorFitsSystemWindows(dialogWindow, false);

        View dialogDecorView = dialogWindow.getDecorView();

        ViewCompat.setOnApplyWindowInsetsListener(dialogDecorView, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(
                    @NonNull View v,
                    @NonNull WindowInsetsCompat insets
            ) {
                v.setPadding(0, 0, 0, 0);
                return insets;
            }
        });


        // Not cancelable, so the framework does not dismiss on back; the key listener below
        // handles back itself.
        setCancelable(false);

        Bundle args = getArguments();
        // Restored flags default to the field initial values, so a fresh start and a restore
        // without these keys behave the same.
        if (savedInstanceState != null) {
            mOnProgress = savedInstanceState.getBoolean(ON_PROGRESS_STATE_KEY, true);
            mIsLayoutCompleted = savedInstanceState.getBoolean(IS_LAYOUT_COMPLETE_STATE_KEY, false);
        }
        mInAppMessage = (InAppMessage)args.getSerializable(IN_APP_MESSAGE_KEY);
        mCTAController = new CTAController(this, mInAppMessage);
        // Called before any loading begins, on every dialog creation including after recreation.
        mCTAController.claimThisMessageShouldDisplay();

        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // No dimming behind the dialog; the window background color comes from the panel in
        // onCreateInAppMessage.
        dialogWindow.setDimAmount(0.0f);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // ignore key events until the content is shown
                if (!mOnProgress) {
                    // close the dialog when the back key is released
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        mCTAController.closeDialog(false);
                    }
                }
                // Always returns false, so no key event is consumed here, even the back key that
                // closes the dialog.
                return false;
            }
        });

        // The fetch runs only while still loading; after recreation with a restored mOnProgress of
        // false, it is skipped and onResume binds the content directly.
        if (hasMessageObject() && mOnProgress) {
            sExecutor.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the executor thread; every failure goes through
                            // crashDialogOnUiThread because the controller must be called on the
                            // UI thread.
                            Panel panel = mInAppMessage.getPanel();
                            if (panel == null) {
                                crashDialogOnUiThread(activity);
                                return;
                            }

                            // prepare the image data
                            ImageStore.getInstance(context).fetchPanelImageUrgent(panel);

                            // if no panel image loaded successfully, then do mCTAController.crashDialog().
                            if (!mInAppMessage.hasAnyPanelWithImageStatusOK()) {
                                // The status check runs right after the fetch call on the same
                                // thread; if no panel image has OK status, the content is never
                                // shown.
                                crashDialogOnUiThread(activity);
                                return;
                            }

                            // Cleared before posting to the UI thread so that
                            // onCreateInAppMessage, reached through showContent, gets past its
                            // mOnProgress guard.
                            mOnProgress = false;
                            activity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showContent();

                                            // The message is marked as shown only after the
                                            // content has been bound; a null manager skips this
                                            // silently.
                                            InAppMessageManager manager = InAppMessageManager.getInstance();
                                            if (manager != null) {
                                                manager.treatMessageAsShown(mInAppMessage, activity, null);
                                            }
                                        }
                                    }
                            );
                        }
                    }
            );
        }
        // Captures the orientation for the first bind; onConfigurationChanged and showContent keep
        // it current later.
        mCurrentOrientation = context.getResources().getConfiguration().orientation;

        if (hasMessageObject()) {
            // On this first call the content view is set, but while mOnProgress is true the method
            // returns before binding, leaving the progress view on screen.
            onCreateInAppMessage(dialog, activity);
        } else {
            mErrorOnCreate = true;
        }
        return dialog;
    }

    /**
     * Moves the log and crashDialog call from the executor thread to the UI thread of the activity
     * that created the dialog.
     */
    private void crashDialogOnUiThread(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v("Failed to load image for InApp message: " + mInAppMessage.getId());
                mCTAController.crashDialog();
            }
        });
    }

    /**
     * Returns silently when the fragment is detached or has no dialog, as when the background
     * fetch finishes after the overlay has closed.
     */
    private void showContent() {
        Dialog dialog = getDialog();
        Activity activity = getActivity();
        if (dialog == null || activity == null) {
            return;
        }

        // Refreshes the orientation before binding so the width percentage matches the current
        // screen.
        mCurrentOrientation = activity.getResources().getConfiguration().orientation;
        onCreateInAppMessage(dialog, activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        // Delays the dismissal of a dialog created without a message until the activity exists.
        if (mErrorOnCreate) {
            dialog.dismiss();
            return;
        }
    }



    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisting both flags lets a recreated fragment skip the image fetch and the fade-in
        // when they were already done.
        outState.putBoolean(ON_PROGRESS_STATE_KEY, mOnProgress);
        outState.putBoolean(IS_LAYOUT_COMPLETE_STATE_KEY, mIsLayoutCompleted);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Only an actual orientation change triggers a rebind; other configuration changes leave
        // the views as they are.
        if (mCurrentOrientation != newConfig.orientation) {
            mCurrentOrientation = newConfig.orientation;

            if (hasMessageObject()) {
                // Re-inflating the layout drops views sized for the old orientation;
                // onCreateInAppMessage then finds the marker view and does not inflate again.
                dialog.setContentView(
                        Utils.RID(
                                activity.getApplicationContext(),
                                "io_repro_android_fragment_message_overlay",
                                "layout"
                        )
                );

                onCreateInAppMessage(dialog, activity);
            }
        }
    }


    private boolean hasMessageObject() {
        return null != mInAppMessage;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Binds the content on each resume; it succeeds only once loading has finished, and
        // mIsLayoutCompleted keeps the fade from repeating.
        showContent();
    }

    /**
     * Sets the window background, inflates the layout once, and looks up views. It stops if still
     * loading or not resumed; otherwise it swaps the progress view for the message, fades it in
     * the first time, and sizes and binds every part.
     */
    private void onCreateInAppMessage(final Dialog dialog, final Activity activity) {
        final Context context = activity.getApplicationContext();
        final Resources res = context.getResources();

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Display size in pixels, used for the content width, the root width and the image size
        // limit.
        display.getSize(size);

        final InAppMessage inApp = mInAppMessage;
        Panel inAppPanel = inApp.getPanel();
        if (inAppPanel == null) {
            return;
        }

        // Applied before the loading check, so the panel color shows behind the progress view too.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(inAppPanel.getWindowBackgroundColor()));

        // configuration
        if (!isContentViewSet(dialog, context)) {
            // isContentViewSet uses the progress wrapper as a marker, so the layout is inflated
            // only when that view is absent.
            dialog.setContentView(Utils.RID(context, "io_repro_android_fragment_message_overlay", "layout"));
        }

        RelativeLayout rootLayout = (RelativeLayout)dialog.findViewById(
            Utils.RID(context, "io_repro_android_message_root", "id")
        );
        FrameLayout imageWrapper = (FrameLayout)dialog.findViewById(
                Utils.RID(context, "io_repro_android_message_image_wrapper", "id")
        );
        ImageView inAppImageView = (ImageView)dialog.findViewById(
                Utils.RID(context, "io_repro_android_message_image", "id")
        );
        LinearLayout textWrapper = (LinearLayout)dialog.findViewById(
            Utils.RID(context, "io_repro_android_message_text_wrapper", "id")
        );
        View titleView = dialog.findViewById(
            Utils.RID(context, "io_repro_android_message_title", "id")
        );
        View subtextView = dialog.findViewById(
            Utils.RID(context, "io_repro_android_message_subtext", "id")
        );
        LinearLayout twoButtonsWrapper = (LinearLayout)dialog.findViewById(
            Utils.RID(context, "io_repro_android_message_button2_wrapper", "id")
        );
        RoundCornerButton ctaButton = (RoundCornerButton)dialog.findViewById(
            Utils.RID(context, "io_repro_android_message_button", "id")
        );
        RoundCornerButton ctaButton1 = (RoundCornerButton)dialog.findViewById(
            Utils.RID(context, "io_repro_android_message_button_1", "id")
        );
        RoundCornerButton ctaButton2 = (RoundCornerButton)dialog.findViewById(
                Utils.RID(context, "io_repro_android_message_button_2", "id")
        );
        LinearLayout closeButtonWrapper = (LinearLayout)dialog.findViewById(
            Utils.RID(context, "io_repro_android_button_exit_wrapper", "id")
        );
        // END configuration

        if (mOnProgress) {
            // While loading, only the layout and background are set; the views found above are
            // left untouched.
            return;
        }

        if (!isResumed()) {
            // If not resumed, the showContent call in onResume does the binding later.
            return;
        }

        //progressWrapper
        LinearLayout progressWrapperLayout = (LinearLayout)dialog.findViewById(
                Utils.RID(context, "io_repro_android_progress_progress_dialog_wrapper", "id")
        );
        // Hides the progress view and shows the message root in its place.
        progressWrapperLayout.setVisibility(View.GONE);

        RelativeLayout mainWrapperLayout = (RelativeLayout)dialog.findViewById(
                Utils.RID(context, "io_repro_android_message_root", "id")
        );
        mainWrapperLayout.setVisibility(View.VISIBLE);

        // Animation
        if (!mIsLayoutCompleted) {
            // Fades from transparent to opaque over the system short animation time; fillAfter
            // keeps the final opacity.
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setFillAfter(true);
            fadeIn.setDuration(res.getInteger(android.R.integer.config_shortAnimTime));

            AnimationSet animation = new AnimationSet(true);
            animation.addAnimation(fadeIn);
            animation.setDuration(res.getInteger(android.R.integer.config_shortAnimTime));
            mainWrapperLayout.startAnimation(animation);
        }
        // END Animation

        mIsLayoutCompleted = true;

        // The width is a percentage resource of the display width; for example, a 1080-pixel width
        // and a percentage of 80 give 1080 * 80 / 100 = 864.
        int widthForView = 0;

        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            widthForView = size.x * res.getInteger(Utils.RID(context, "io_repro_android_base_view_content_width_percent_w_overlay_portrait", "integer")) / 100;

            ViewUtils.setLayoutParamsWidth(titleView, widthForView);
            ViewUtils.setLayoutParamsWidth(subtextView, widthForView);
            ViewUtils.setLayoutParamsWidth(ctaButton, widthForView);
            ViewUtils.setLayoutParamsWidth(twoButtonsWrapper, widthForView);
        } else {
            widthForView = size.x * res.getInteger(Utils.RID(context, "io_repro_android_base_view_content_width_percent_w_overlay_landscape", "integer")) / 100;

            ViewUtils.setLayoutParamsWidth(titleView, widthForView);
            ViewUtils.setLayoutParamsWidth(subtextView, widthForView);
            ViewUtils.setLayoutParamsWidth(ctaButton, widthForView);
            ViewUtils.setLayoutParamsWidth(twoButtonsWrapper, widthForView);
        }

        if (titleView != null) {
            // A null or empty title hides the title view; a MultiLineTextView also gets its text
            // size from a dimension resource, while a TextView keeps its own.
            boolean titleViewVisible = (inAppPanel.getTitle() != null && 0 < inAppPanel.getTitle().length());

            if (titleViewVisible) {
                if (titleView instanceof TextView) {
                    ((TextView)titleView).setText(inAppPanel.getTitle());
                    ((TextView)titleView).setTextColor(inAppPanel.getTitleTextColor());
                } else if (titleView instanceof MultiLineTextView) {
                    int titleTextSize = res.getDimensionPixelSize(
                            Utils.RID(context, "io_repro_android_text_size_title", "dimen")
                    );

                    ((MultiLineTextView)titleView).setText(inAppPanel.getTitle());
                    ((MultiLineTextView)titleView).setTextSize(titleTextSize);
                    ((MultiLineTextView)titleView).setTextColor(inAppPanel.getTitleTextColor());
                }
            } else {
                titleView.setVisibility(View.GONE);
            }
        }

        if (subtextView != null) {
            boolean subtextViewVisible = (inAppPanel.getBody() != null && 0 < inAppPanel.getBody().length());

            if (subtextViewVisible) {
                if (subtextView instanceof TextView) {
                    ((TextView)subtextView).setText(inAppPanel.getBody());
                    ((TextView)subtextView).setTextColor(inAppPanel.getBodyTextColor());
                } else if (subtextView instanceof MultiLineTextView) {
                    int subtextTextSize = res.getDimensionPixelSize(
                            Utils.RID(context, "io_repro_android_text_size_body", "dimen")
                    );

                    ((MultiLineTextView)subtextView).setText(inAppPanel.getBody());
                    ((MultiLineTextView)subtextView).setTextSize(subtextTextSize);
                    ((MultiLineTextView)subtextView).setTextColor(inAppPanel.getBodyTextColor());
                }
            } else {
                subtextView.setVisibility(View.GONE);
            }
        }

        // Counts non-empty button labels, giving 0, 1 or 2, which picks the single button, the
        // two-button row or neither.
        int buttonCount = 0;
        if (inAppPanel.getCallToAction1() != null && 0 < inAppPanel.getCallToAction1().length()) {
            ++buttonCount;
        }
        if (inAppPanel.getCallToAction2() != null && 0 < inAppPanel.getCallToAction2().length()) {
            ++buttonCount;
        }

        Pair<String, Bitmap> dataImageData = ImageStore.getInstance(context).getPanelImage(inAppPanel);

        // When the store has no bitmap, the image view is neither filled nor resized.
        Bitmap inAppImage = (dataImageData != null) ? dataImageData.second : null;
        if (inAppImage != null) {
                inAppImageView.setImageBitmap(inAppImage);

                // Scales the image to fit the orientation's size limit while keeping its aspect
                // ratio.
                Point imageViewSize = calcImageViewSize(mInAppMessage, activity);

                if (imageViewSize != null) {
                    ViewUtils.setLayoutParamsSize(inAppImageView, imageViewSize);
                } else {
                    Log.e("Calculated size of ImageView is null");
                }
        }

        if (buttonCount > 1) {
            ctaButton.setVisibility(View.GONE);
            twoButtonsWrapper.setVisibility(View.VISIBLE);
        } else if (buttonCount == 1) {
            ctaButton.setVisibility(View.VISIBLE);
            twoButtonsWrapper.setVisibility(View.GONE);
        } else {
            ctaButton.setVisibility(View.GONE);
            twoButtonsWrapper.setVisibility(View.GONE);
        }

        // With two buttons, each one passes its own action index to the controller: 0 for the
        // first and 1 for the second.
        if (buttonCount > 1) {
            ctaButton1.setText(inAppPanel.getCallToAction1());
            ctaButton1.setTextColor(inAppPanel.getCallToAction1TextColor());
            ctaButton1.setBackgroundColor(inAppPanel.getCallToAction1BackgroundColor());
            ctaButton1.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        mCTAController.performAction(0);
                    }
                }
            );
            ctaButton2.setText(inAppPanel.getCallToAction2());
            ctaButton2.setTextColor(inAppPanel.getCallToAction2TextColor());
            ctaButton2.setBackgroundColor(inAppPanel.getCallToAction2BackgroundColor());
            ctaButton2.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            mCTAController.performAction(1);
                        }
                    }
            );
        } else {
            // True only when exactly one label exists and it is the second; for example, an empty
            // first label and a second label of "OK" give a count of 1 and useSecond true, so the
            // single button shows "OK" and performs action 1.
            final boolean useSecond = buttonCount == 1 && (inAppPanel.getCallToAction1() == null || inAppPanel.getCallToAction1().length() == 0);
            ctaButton.setText(useSecond ? inAppPanel.getCallToAction2() : inAppPanel.getCallToAction1());
            ctaButton.setTextColor(useSecond ? inAppPanel.getCallToAction2TextColor() : inAppPanel.getCallToAction1TextColor());
            ctaButton.setBackgroundColor(useSecond ? inAppPanel.getCallToAction2BackgroundColor() : inAppPanel.getCallToAction1BackgroundColor());
            ctaButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        mCTAController.performAction(useSecond ? 1 : 0);
                    }
                }
            );
        }

        // The close button passes true to closeDialog, while the back key path in onCreateDialog
        // passes false.
        closeButtonWrapper.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    mCTAController.closeDialog(true);
                }
            }
        );

        // The root spans the full display width; the inner views keep their percentage widths.
        ViewUtils.setLayoutParamsWidth(rootLayout, size.x);
    }

    /**
     * Fits the stored image size into the limit box while keeping its aspect ratio. For example, a
     * limit of 864x864 (ratio 1) and an image of 1200x600 (ratio 2) take the width branch, giving
     * 864 by round(864 / 2) = 432. Returns 0x0 when the activity, panel or image size is missing.
     */
    private Point calcImageViewSize(InAppMessage inApp, Activity activity) {
        if (activity == null) {
            return new Point(0, 0);
        }

        Context context = activity.getApplicationContext();

        Panel panel = inApp.getPanel();
        if (panel == null) {
            return new Point(0, 0);
        }

        Pair<String, Point> pendingDataImageSize = ImageStore.getInstance(context).getPanelImageSize(panel);
        Point pendingImageSize = (pendingDataImageSize != null) ? pendingDataImageSize.second : null;

        // Rejecting zero sides here also keeps the ratio below from dividing by zero.
        if (pendingImageSize == null || pendingImageSize.x == 0 || pendingImageSize.y == 0) {
            Log.v("image failed to load from data (size is zero): " + "[0]");
            return new Point(0, 0);
        }

        Point maxSizeOnLayout = getImageViewSizeLimitOnLayout(activity);

        float ratioOfMaxSize = (float)(maxSizeOnLayout.x) / maxSizeOnLayout.y;
        float pendingImageRatio = (float)(pendingImageSize.x) / pendingImageSize.y;
        int imageWidth, imageHeight;
        // A wider image fills the maximum width and a taller or equal one fills the maximum
        // height, so neither side exceeds the box.
        if (pendingImageRatio > ratioOfMaxSize) {
            // set imageWidth for max width of view
            imageWidth = maxSizeOnLayout.x;
            imageHeight = Math.round((float)imageWidth / pendingImageRatio);
        } else {
            // set imageHeight for max height of view
            imageHeight = maxSizeOnLayout.y;
            imageWidth = Math.round((float)imageHeight * pendingImageRatio);
        }

        return new Point(imageWidth, imageHeight);
    }

    /**
     * Builds the maximum image box from the orientation's percentage resources; any orientation
     * other than landscape uses the portrait branch.
     */
    private Point getImageViewSizeLimitOnLayout(Activity activity) {
        if (activity == null) {
            return new Point();
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Resources res = activity.getResources();

        int maxSizeX = 0, maxSizeY = 0;
        switch (mCurrentOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                //landscape
                maxSizeX = size.x * res.getInteger(Utils.RID(activity, "io_repro_android_base_view_content_width_percent_w_overlay_landscape", "integer")) / 100;
                maxSizeY = size.y * res.getInteger(Utils.RID(activity, "io_repro_android_base_view_content_width_percent_w_overlay_landscape", "integer")) / 100;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
            default:
                //portrait
                maxSizeX = size.x * res.getInteger(Utils.RID(activity, "io_repro_android_base_view_content_width_percent_w_overlay_portrait", "integer")) / 100;
                maxSizeY = size.x * res.getInteger(Utils.RID(activity, "io_repro_android_base_view_content_width_percent_w_overlay_portrait", "integer")) / 100;
                break;

        }

        return new Point(maxSizeX, maxSizeY);
    }

    private boolean isContentViewSet(Dialog dialog, Context context) {
        // The progress wrapper id is used only as a marker that the overlay layout has already
        // been inflated into the dialog.
        return dialog.findViewById(Utils.RID(context, "io_repro_android_progress_progress_dialog_wrapper", "id")) != null;
    }

    /**
     * Skips showing when a fragment with the same tag has already been added.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        // Looking up the tag keeps repeated show calls with the same tag from adding a second
        // overlay.
        Fragment fragment = manager.findFragmentByTag(tag);

        if (fragment != null) {
            Log.v("Fragment for " + tag + " has been already instantiated.");
            return;
        }

        super.show(manager, tag);
    }

    @Override
    public void hide() {
        Dialog dialog = getDialog();

        // The dialog is null before creation or after the fragment is destroyed, in which case
        // nothing happens.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
