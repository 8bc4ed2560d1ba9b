/*
 * Shows an in-app message as a full-window dialog: the message travels in the fragment arguments,
 * and onCreateDialog first sets a content view showing the progress wrapper while a shared
 * background executor fetches the panel image. When the fetch succeeds, the task clears
 * mOnProgress and posts showContent to the UI thread. onCreateInAppMessage then binds the panel's
 * colors, texts, buttons and image size to the views. It renders only once loading has finished
 * and the fragment is resumed, so both that posted call and onResume try it. Button clicks, the
 * close button and the back key go through CTAController, which calls hide to dismiss.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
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
import io.repro.android.util.ImageUtils;
import io.repro.android.util.ViewUtils;

import java.util.concurrent.ExecutorService;

public class DialogFragment extends android.app.DialogFragment implements CTAController.CTAView {

    /**
     * Key under which newInstance stores the message in the arguments; onCreateDialog reads it
     * back from the same key.
     */
    public static final String IN_APP_MESSAGE_KEY = "io.repro.android.message.DialogFragment.IN_APP_MESSAGE_KEY";
    /**
     * Saved-state key for mOnProgress, so a recreated dialog whose image was already fetched does
     * not queue the fetch again.
     */
    private static final String ON_PROGRESS_STATE_KEY = "io.repro.android.message.DialogFragment.ON_PROGRESS_STATE_KEY";
    /**
     * Saved-state key for mIsLayoutCompleted, so a recreated dialog skips the fade-in animation it
     * already played.
     */
    private static final String IS_LAYOUT_COMPLETE_STATE_KEY = "io.repro.android.message.DialogFragment.IS_LAYOUT_COMPLETE_STATE_KEY";

    private InAppMessage mInAppMessage = null;
    private CTAController mCTAController = null;
    /**
     * Set when no message was found in the arguments; onActivityCreated then dismisses the dialog
     * instead of laying it out.
     */
    private boolean mErrorOnCreate = false;
    /**
     * True while the panel image is being fetched; onCreateInAppMessage returns before touching
     * the views while it is true, and the background task sets it false once the fetch is done.
     */
    private boolean mOnProgress = true;
    private boolean mIsLayoutCompleted = false;
    /**
     * Orientation the content was last laid out for; getImageViewSizeLimitOnLayout picks its
     * percentages from it, and onConfigurationChanged compares against it to decide whether to
     * rebuild.
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Static, so every instance of this dialog queues its image fetch on this one executor.
     */
    private static final ExecutorService sExecutor = Utils.newSingleThreadExecutor(DialogFragment.class.getName());

    /**
     * Puts the message in the arguments bundle rather than a field, because the framework restores
     * arguments when it recreates the fragment.
     */
    static DialogFragment newInstance(InAppMessage inApp) {
        DialogFragment f = new DialogFragment();

        Bundle args = new Bundle();
        args.putSerializable(IN_APP_MESSAGE_KEY, inApp);

        f.setArguments(args);

        return f;
    }

    /**
     * True when the image store already holds a bitmap for this panel; onCreateInAppMessage uses a
     * false result to fall back to a percentage-based dialog width.
     */
    private static boolean canDisplayImage(Context context, Panel panel) {
        return ImageStore.getInstance(context).getPanelImage(panel) != null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The framework's dialog is discarded; a dialog with the in-app style is built below
        // instead.
        super.onCreateDialog(savedInstanceState);

        final Activity activity = getActivity();

        if (activity == null) {
            Log.e("Failed to show In-App message: something goes wrong while creating Fragment");
            // Returning null here leaves no dialog, which onActivityCreated and the other
            // getDialog callers handle by returning early.
            return null;
        }

        final Context context = activity.getApplicationContext();

        // The style is looked up by resource name at runtime.
        final Dialog dialog = new Dialog(activity, Utils.RID(activity,"io_repro_android_InAppDialog", "style"));
        final Window dialogWindow = dialog.getWindow();

        // Keep the dialog fullscreen if the Activity window is fullscreen
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Draw behind the system bars without inset padding
        WindowCompat.setDecorFitsSystemWindows(dialogWindow, false);
        View decorView = dialogWindow.getDecorView();
        // Clears any padding the decor view gets from insets and passes the insets on unconsumed,
        // so content can sit under the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(decorView,  new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                v.setPadding(0,0,0,0);
                return insets;
            }
        });
        // The framework can no longer cancel the dialog by back key or outside touch; every close
        // goes through CTAController.
        setCancelable(false);

        final Bundle args = getArguments();
        // Restored values override the defaults of true and false, so a dialog recreated after
        // loading finished neither fetches again nor replays the fade.
        if (savedInstanceState != null) {
            mOnProgress = savedInstanceState.getBoolean(ON_PROGRESS_STATE_KEY, true);
            mIsLayoutCompleted = savedInstanceState.getBoolean(IS_LAYOUT_COMPLETE_STATE_KEY, false);
        }
        mInAppMessage = (InAppMessage) args.getSerializable(IN_APP_MESSAGE_KEY);

        mCTAController = new CTAController(this, mInAppMessage);

        // Called before any loading starts and regardless of whether a message was found.
        mCTAController.claimThisMessageShouldDisplay();

        if (hasMessageObject() && mOnProgress) {
            // The fetch blocks, so it runs on the shared executor; every outcome is handed back to
            // the UI thread with runOnUiThread.
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final Panel panel = mInAppMessage.getPanel();
                    if (panel == null) {
                        crashDialogOnUiThread(activity);
                        return;
                    }

                    // Start download of image(Blocking in background thread)
                    ImageStore.getInstance(context).fetchPanelImageUrgent(panel);

                    // Fails only when no panel of the message has an OK image status and this
                    // panel names an image; a panel with an empty image URL goes on as text only.
                    if (!mInAppMessage.hasAnyPanelWithImageStatusOK() && !panel.getImageUrl().isEmpty()) {
                        crashDialogOnUiThread(activity);
                        return;
                    }

                    // Show content on UI thread
                    mOnProgress = false;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showContent();
                            InAppMessageManager inAppMessageManager = InAppMessageManager.getInstance();
                            if(inAppMessageManager != null){
                                // The message is recorded as shown only after the loaded content
                                // was handed to showContent, and only when the manager instance
                                // exists.
                                inAppMessageManager.treatMessageAsShown(mInAppMessage, activity, null);
                            }
                        }
                    });
                }
            });
        }

        dialog.setCanceledOnTouchOutside(false);
        // Must stay ahead of onCreateInAppMessage below, because that call sets the content view
        // and Android rejects window features requested after content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This dialog should not have any dim
        dialogWindow.setDimAmount(0);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is ignored while loading and acted on only on key release, so one press
                // triggers a single close.
                if (!mOnProgress && event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            mCTAController.closeDialog(false);
                            break;
                    }
                }
                // Returning false leaves the event unconsumed; with the dialog not cancelable the
                // framework does not dismiss it, so closing is left to the controller.
                return false;
            }
        });

        mCurrentOrientation = context.getResources().getConfiguration().orientation;

        if (hasMessageObject()) {
            // While mOnProgress is true this only sets the content view and window background,
            // then returns before binding the message views.
            onCreateInAppMessage(dialog, activity, mCurrentOrientation);
        } else {
            mErrorOnCreate = true;
        }

        return dialog;
    }

    /**
     * Logs the failure and lets the controller tear the dialog down; called from the background
     * task, so it switches to the UI thread first.
     */
    private void crashDialogOnUiThread(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v("Failed to load image for InApp message: " + mInAppMessage.getId());
                mCTAController.crashDialog();
            }
        });
    }

    /**
     * Reached from the background task's completion and from onResume; returns quietly when the
     * dialog or activity is already gone, for example after a dismiss during the fetch.
     */
    private void showContent() {
        Dialog dialog = getDialog();
        Activity activity = getActivity();
        if (dialog == null || activity == null) {
            return;
        }

        // Re-reads the orientation, since the device may have rotated while the image was loading.
        mCurrentOrientation = activity.getResources().getConfiguration().orientation;

        onCreateInAppMessage(dialog, activity, mCurrentOrientation);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();

        if (dialog == null) {
            return;
        }

        // OnCreate failed
        if (mErrorOnCreate) {
            dialog.dismiss();
            return;
        }

        // The dialog window is stretched to the whole screen; the style and content view alone do
        // not make it fill the screen.
        doLayoutOnActivityCreated();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(ON_PROGRESS_STATE_KEY, mOnProgress);
        outState.putBoolean(IS_LAYOUT_COMPLETE_STATE_KEY, mIsLayoutCompleted);
    }

    /**
     * Assumes getDialog is non-null; both callers check that before calling.
     */
    private void doLayoutOnActivityCreated() {
        final Dialog dialog = getDialog();

        final Window dialogWindow = dialog.getWindow();

        dialogWindow.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
        );
    }

    /**
     * Runs when the configuration changes while the fragment stays alive; only a change of
     * orientation rebuilds the content.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Orientation has been changed
        if (mCurrentOrientation != newConfig.orientation) {

            mCurrentOrientation = newConfig.orientation;

            if (hasMessageObject()) {

                final Context context = activity.getApplicationContext();
                if (mInAppMessage != null && mInAppMessage.hasImage()) {
                    // Replaces the old view tree with a fresh copy of the same layout, so its
                    // resources are resolved again for the new orientation.
                    dialog.setContentView(Utils.RID(context,"io_repro_android_fragment_message_full_image", "layout"));
                } else {
                    dialog.setContentView(Utils.RID(context,"io_repro_android_fragment_message_full", "layout"));
                }

                // The fade animation is not replayed here because mIsLayoutCompleted is already
                // true; if loading is still running, only the fresh progress layout is shown.
                onCreateInAppMessage(dialog, activity, mCurrentOrientation);

                // Stretches the window to full screen again after the rebuild.
                doLayoutOnActivityCreated();
            }
        }
    }

    private boolean hasMessageObject() {
        return (null != mInAppMessage);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Renders content that finished loading while the fragment was paused, since
        // onCreateInAppMessage skips binding when the fragment is not resumed.
        showContent();
    }

    /**
     * Called from onCreateDialog, showContent and onConfigurationChanged; the orientation argument
     * only picks the fallback width for panels without an image.
     */
    private void onCreateInAppMessage(final Dialog dialog, final Activity activity, int orientation) {
        final Context context = activity.getApplicationContext();
        final Resources res = context.getResources();

        final Point displaySize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
        final Panel panel = mInAppMessage.getPanel();

        if (panel == null) {
            return;
        }

        //
        // Show window background
        //

        int windowBackgroundColor = panel.getWindowBackgroundColor();
        // The panel's color fills the whole window around the dialog box, which is why the window
        // dim is turned off in onCreateDialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(windowBackgroundColor));

        //
        // Render content view
        //

        if (!isContentViewSet(dialog, context)) {
            // Show main content
            if (panel != null && mInAppMessage.hasImage()) {
                dialog.setContentView(Utils.RID(context,"io_repro_android_fragment_message_full_image", "layout"));
            } else {
                dialog.setContentView(Utils.RID(context,"io_repro_android_fragment_message_full", "layout"));
            }
        }

        // Binding waits until loading is done and the fragment is resumed; whichever of the posted
        // showContent or onResume comes later does the work.
        if (mOnProgress) {
            return;
        } else {
            if (!isResumed()) {
                return;
            }
        }

        // Start to render views
        LinearLayout progressWrapperLayout = (LinearLayout) dialog.findViewById(Utils.RID(context, "io_repro_android_progress_progress_dialog_wrapper", "id"));
        // Swaps the progress wrapper for the message root in the same view tree.
        progressWrapperLayout.setVisibility(View.GONE);

        RelativeLayout mainWrapperLayout = (RelativeLayout)dialog.findViewById(Utils.RID(context, "io_repro_android_message_root", "id"));
        mainWrapperLayout.setVisibility(View.VISIBLE);

        // Fades the content in on the first render only; later renders after resume or rotation
        // appear without animation.
        if (!mIsLayoutCompleted) {
            // Animate
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setFillAfter(true);
            animation.setDuration(res.getInteger(android.R.integer.config_shortAnimTime));
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(animation);
            set.setDuration(res.getInteger(android.R.integer.config_shortAnimTime));

            mainWrapperLayout.startAnimation(set);
        }
        mIsLayoutCompleted = true;

        LinearLayout mainContentWrapper = (LinearLayout) dialog.findViewById(
                Utils.RID(context,"io_repro_android_message_main_wrapper", "id")
        );
        ImageView inAppImageView = (ImageView) dialog.findViewById(
                Utils.RID(context,"io_repro_android_message_image", "id")
        );
        // Title and body are typed as View because the layout may hold either a TextView or a
        // MultiLineTextView, checked below.
        View messageTitleTextView = (View) dialog.findViewById(
                Utils.RID(context, "io_repro_android_message_title", "id")
        );
        View messageSubTextView = (View) dialog.findViewById(
                Utils.RID(context, "io_repro_android_message_subtext", "id")
        );
        LinearLayout buttonWrapper2 = (LinearLayout) dialog.findViewById(
                Utils.RID(context, "io_repro_android_message_button2_wrapper", "id")
        );
        RoundCornerButton controlButtonView0 = (RoundCornerButton) dialog.findViewById(
                Utils.RID(context, "io_repro_android_message_button", "id")
        );
        RoundCornerButton controlButtonView1 = (RoundCornerButton) dialog.findViewById(
                Utils.RID(context,"io_repro_android_message_button_1", "id")
        );
        RoundCornerButton controlButtonView2 = (RoundCornerButton) dialog.findViewById(
                Utils.RID(context,"io_repro_android_message_button_2", "id")
        );
        ImageView closeButtonView = (ImageView) dialog.findViewById(
                Utils.RID(context,"io_repro_android_message_close_button", "id")
        );

        //
        // View customized properties
        //

        // Set background color of dialog
        mainContentWrapper.setBackgroundColor(panel.getDialogBackgroundColor());

        //
        // Title text
        //

        if (messageTitleTextView != null) {
            // A null or empty title hides the view, so the layout closes the gap.
            boolean isTitleTextEnabled = (panel.getTitle() != null) && (panel.getTitle().length() > 0);
            if (isTitleTextEnabled) {
                if (messageTitleTextView instanceof TextView) {
                    ((TextView) messageTitleTextView).setText(panel.getTitle());
                    ((TextView) messageTitleTextView).setTextColor(panel.getTitleTextColor());
                } else if (messageTitleTextView instanceof MultiLineTextView) {
                    // The dimension resource is read in pixels and passed to the custom view as
                    // its text size.
                    int textSize = res.getDimensionPixelSize(Utils.RID(context,"io_repro_android_text_size_title", "dimen"));
                    ((MultiLineTextView) messageTitleTextView).setText(panel.getTitle());
                    ((MultiLineTextView) messageTitleTextView).setTextSize(textSize);
                    ((MultiLineTextView) messageTitleTextView).setTextColor(panel.getTitleTextColor());
                }
            } else {
                ((View) messageTitleTextView).setVisibility(View.GONE);
            }
        }

        //
        // Subtext text
        //

        if (messageSubTextView != null) {
            boolean isBodyTextEnabled = (panel.getBody() != null) && (panel.getBody().length() > 0);
            if (isBodyTextEnabled) {
                if (messageSubTextView instanceof TextView) {
                    ((TextView) messageSubTextView).setText(panel.getBody());
                    ((TextView) messageSubTextView).setTextColor(panel.getBodyTextColor());
                } else if (messageSubTextView instanceof MultiLineTextView) {
                    int textSize = res.getDimensionPixelSize(Utils.RID(context,"io_repro_android_text_size_body", "dimen"));
                    ((MultiLineTextView) messageSubTextView).setText(panel.getBody());
                    ((MultiLineTextView) messageSubTextView).setTextSize(textSize);
                    ((MultiLineTextView) messageSubTextView).setTextColor(panel.getBodyTextColor());
                }
            } else {
                ((View) messageSubTextView).setVisibility(View.GONE);
            }
        }

        //
        // Control button
        //

        // Count the call-to-action buttons to show
        int buttonCount = 0;
        // Counts non-empty call-to-action labels; for example, labels "Buy" and "" give a count of
        // 1.
        if (panel.getCallToAction1() != null && panel.getCallToAction1().length() > 0) {
            buttonCount++;
        }
        if (panel.getCallToAction2() != null && panel.getCallToAction2().length() > 0) {
            buttonCount++;
        }

        // Two labels use the pair of buttons in buttonWrapper2, one label uses the single button,
        // and none hides both.
        if (buttonCount > 1) {
            controlButtonView0.setVisibility(View.GONE);
            buttonWrapper2.setVisibility(View.VISIBLE);
        } else if (buttonCount == 1) {
            controlButtonView0.setVisibility(View.VISIBLE);
            buttonWrapper2.setVisibility(View.GONE);
        } else {
            controlButtonView0.setVisibility(View.GONE);
            buttonWrapper2.setVisibility(View.GONE);
        }

        //
        // Show image
        //
        if (inAppImageView != null) {
            final Pair<String, Bitmap> pBitmapPair = ImageStore.getInstance(context).getPanelImage(panel);
            // The store returns a pair, and only its bitmap is used here; without a bitmap the
            // view keeps its layout drawable.
            Bitmap inAppImage = pBitmapPair != null ? pBitmapPair.second : null;

            if (inAppImage != null) {
                inAppImageView.setImageBitmap(inAppImage);
            }

            Point calcImageViewSize = calcImageViewSize(mInAppMessage, activity);
            if (calcImageViewSize != null) {
                ViewUtils.setLayoutParamsWidth(
                        mainContentWrapper,
                        Math.max(calcImageViewSize.x, getImageViewSizeLimitOnLayout(activity).x)
                );
                ViewUtils.setLayoutParamsSize(
                        inAppImageView,
                        calcImageViewSize
                );
            } else {
                Log.e("Calculated size of ImageView is null");
            }
        }

        //
        // Set callback and expand buttons on layout
        //

        // Set click handler on callToAction
        if (buttonCount > 1) {
            // With two labels, the first button reports index 0 and the second index 1 to the
            // controller.
            controlButtonView1.setText(panel.getCallToAction1());
            controlButtonView1.setTextColor(panel.getCallToAction1TextColor());
            controlButtonView1.setBackgroundColor(panel.getCallToAction1BackgroundColor());
            controlButtonView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCTAController.performAction(getClickedViewIndex(0));
                }
            });

            controlButtonView2.setText(panel.getCallToAction2());
            controlButtonView2.setTextColor(panel.getCallToAction2TextColor());
            controlButtonView2.setBackgroundColor(panel.getCallToAction2BackgroundColor());
            controlButtonView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCTAController.performAction(getClickedViewIndex(1));
                }
            });
        } else {
            // With one label, picks its source; for example, an empty first label and a second
            // label "OK" gives useSecond true, so the single button shows "OK" with the second
            // colors and reports index 1. With no labels the button is hidden but still takes the
            // first label's values.
            final boolean useSecond = buttonCount == 1 && (panel.getCallToAction1() == null || panel.getCallToAction1().length() == 0);
            controlButtonView0.setText(useSecond ? panel.getCallToAction2() : panel.getCallToAction1());
            controlButtonView0.setTextColor(useSecond ? panel.getCallToAction2TextColor() : panel.getCallToAction1TextColor());
            controlButtonView0.setBackgroundColor(useSecond ? panel.getCallToAction2BackgroundColor() : panel.getCallToAction1BackgroundColor());
            controlButtonView0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCTAController.performAction(getClickedViewIndex(useSecond ? 1 : 0));
                }
            });
        }

        closeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close this dialog
                mCTAController.closeDialog(true);
            }
        });

        // Without a stored image, the dialog box width is a percentage of the display width, taken
        // from an orientation-specific integer resource.
        if (!canDisplayImage(context, panel)) {
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    ViewUtils.setLayoutParamsWidth(mainContentWrapper, (displaySize.x * res.getInteger(Utils.RID(activity,"io_repro_android_max_image_view_width_percent_w_dialog_landscape", "integer")) / 100));
                    break;
                default:
                    ViewUtils.setLayoutParamsWidth(mainContentWrapper, (displaySize.x * res.getInteger(Utils.RID(activity,"io_repro_android_max_image_view_width_percent_w_dialog_portrait", "integer")) / 100));
                    break;
            }
        }
    }

    /**
     * Reports whether a layout is already set by looking for the progress wrapper, which
     * onCreateInAppMessage finds in whichever of the two layouts was set.
     */
    private boolean isContentViewSet(Dialog dialog, Context context) {
        return (dialog.findViewById(Utils.RID(context, "io_repro_android_progress_progress_dialog_wrapper", "id")) != null);
    }

    /**
     * Scales the image to fit inside the layout limit while keeping its aspect ratio; missing or
     * zero-sized image data, or no activity or panel, gives 0x0.
     */
    private Point calcImageViewSize(InAppMessage inApp, Activity activity) {
        if (activity == null) {
            return new Point(0, 0);
        }

        final Context context = activity.getApplicationContext();
        final Panel panel = inApp.getPanel();
        if (panel == null) {
            return new Point(0, 0);
        }
        final Pair<String, Point> pSizeItem = ImageStore.getInstance(context).getPanelImageSize(panel);
        Point bitmapSize = pSizeItem != null ? pSizeItem.second : null;
        if (bitmapSize == null || bitmapSize.x == 0 || bitmapSize.y == 0) {
            Log.v("image failed to load from data (size is zero): [" +  "0" + "]");
            return new Point(0, 0);
        }

        // check which side is longer to be fit
        Point imageViewSizeLimit = getImageViewSizeLimitOnLayout(activity);

        float limitRatio = (float) imageViewSizeLimit.x / imageViewSizeLimit.y;
        float imageOriginalRatio = (float) bitmapSize.x / bitmapSize.y;

        int width;
        int height;

        // A wider image is bounded by the width, otherwise by the height; for a 800x600 limit
        // (ratio 1.33), a 1000x500 image (ratio 2.0) gets 800x400 and a 300x600 image (ratio 0.5)
        // gets 300x600.
        if (imageOriginalRatio > limitRatio) {
            width = imageViewSizeLimit.x;
            height = Math.round(width / imageOriginalRatio);
        } else {
            height = imageViewSizeLimit.y;
            width = Math.round(height * imageOriginalRatio);
        }

        return new Point(width, height);
    }

    /**
     * Returns the largest box the image may occupy, as integer percentages of the display size
     * read from resources, using mCurrentOrientation rather than the live configuration.
     */
    private Point getImageViewSizeLimitOnLayout(Activity activity) {
        if (activity == null) {
            return new Point();
        }

        final Point displaySize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(displaySize);

        final Resources res = activity.getResources();

        int width;
        int height;

        switch (mCurrentOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                width = (displaySize.x * res.getInteger(Utils.RID(activity,"io_repro_android_max_image_view_width_percent_w_dialog_landscape", "integer")) / 100);
                height = (displaySize.y * res.getInteger(Utils.RID(activity,"io_repro_android_max_image_view_height_percent_h_dialog_landscape", "integer")) / 100);
                break;
            default:
                width = (displaySize.x * res.getInteger(Utils.RID(activity,"io_repro_android_max_image_view_width_percent_w_dialog_portrait", "integer")) / 100);
                // In portrait the height limit is also a percentage of the display width, not of
                // its height.
                height = (displaySize.x * res.getInteger(Utils.RID(activity,"io_repro_android_max_image_view_height_percent_w_dialog_portrait", "integer")) / 100);
                break;
        }

        // make size limit smaller on small display
        int upperLimit = ImageUtils.isLargeDisplay(activity.getApplicationContext()) ? 1600 : 800;
        width = Math.min(width, upperLimit);
        height = Math.min(height, upperLimit);

        return new Point(width, height);
    }

    /**
     * Maps -1 to 0 and passes any other index through unchanged.
     */
    private int getClickedViewIndex(int pressedViewIndex) {
        // -1 means no index; fall back to the first button
        int index = pressedViewIndex == -1 ? 0 : pressedViewIndex;
        return index;
    }

    // 
    // DialogFragment
    //
    @Override
    public void show(FragmentManager manager, String tag) {
        // A fragment already attached under this tag suppresses the new one, so repeated show
        // calls for the same tag add only one dialog.
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment != null) {
            Log.v("Fragment for " + tag + " has been already instantiated.");
            return;
        } else {
            super.show(manager, tag);
        }
    }

    // 
    // CTAView
    //
    @Override
    public void hide() {
        // Called by the controller to close the message; does nothing if the dialog was never
        // created or is already gone.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

}
