/*
 * Shows an image-only in-app message in a full-screen, edge-to-edge dialog. onCreateDialog reads
 * the message from the arguments, builds the dialog and, while the loading flag is set, fetches
 * the panel image on a static executor. If the fetch succeeds, it clears the flag and calls
 * showContent on the UI thread; if it fails, it asks the CTA controller to crash the dialog.
 * onCreateInAppMessage sets the layout once, swaps the progress wrapper for the message root,
 * fades the root in the first time and wires taps to the controller. The mOnProgress and
 * mIsLayoutCompleted flags survive recreation through the saved state, so a restored dialog skips
 * the download and the fade.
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
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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

import java.util.concurrent.ExecutorService;

public class DialogImageOnlyFragment extends android.app.DialogFragment implements CTAController.CTAView {
    /**
     * Bundle keys: the first holds the message in the fragment arguments, and the other two hold
     * the loading and layout flags in the saved instance state.
     */
    private static final String IN_APP_MESSAGE_KEY = "io.repro.android.message.DialogImageOnlyFragment.IN_APP_MESSAGE_KEY";
    private static final String ON_PROGRESS_STATE_KEY = "io.repro.android.message.DialogImageOnlyFragment.ON_PROGRESS_STATE_KEY";
    private static final String IS_LAYOUT_COMPLETE_STATE_KEY = "io.repro.android.message.DialogImageOnlyFragment.IS_LAYOUT_COMPLETE_STATE_KEY";

    private InAppMessage mInAppMessage = null;
    // The controller class to handle button actions
    private CTAController mCTAController = null;
    // Whether the message was missing when the dialog was created
    private boolean mErrorOnCreate = false;
    // The flag to determine layout phase
    private boolean mOnProgress = true;
    // Guarantees performing layout for only one time when image is ready
    private boolean mIsLayoutCompleted = false;

    /**
     * Static, so every instance of this fragment hands its image fetch to the same executor.
     */
    private final static ExecutorService sExecutor =
            Utils.newSingleThreadExecutor("io.repro.android.message.DialogImageOnlyFragment");
    /**
     * The orientation last laid out; onConfigurationChanged compares against it so the layout is
     * rebuilt only when the device actually rotates.
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Generate a new instance.
     *
     * @param inAppMessage The message model to display
     * @return The newly created instance
     */
    static DialogImageOnlyFragment newInstance(@NonNull final InAppMessage inAppMessage) {
        // The message goes into the arguments bundle so that a fragment recreated by the system
        // reads the same message back in onCreateDialog.
        DialogImageOnlyFragment fragment = new DialogImageOnlyFragment();
        Bundle args = new Bundle();
        args.putSerializable(IN_APP_MESSAGE_KEY, inAppMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog built by the superclass is discarded; a styled Dialog is built below instead.
        super.onCreateDialog(savedInstanceState);
        final Activity activity = getActivity();
        if (activity == null) {
            Log.e("Failed to show In-App message: something goes wrong while creating Fragment");
            return null;
        }
        final Context context = activity.getApplicationContext();
        final Dialog dialog = new Dialog(activity, Utils.RID(activity, "io_repro_android_InAppDialog", "style"));
        final Window dialogWindow = dialog.getWindow();

        final int fullscreenFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // The fullscreen flag is copied from the host activity's window so the dialog matches the
        // host's fullscreen state.
        if ((activity.getWindow().getAttributes().flags & fullscreenFlag) == fullscreenFlag) {
            dialogWindow.addFlags(fullscreenFlag);
        }
        // Ignore WindowInsets to draw edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(dialogWindow, false);
        View decorView = dialogWindow.getDecorView();
        // Zeroes the decor view's padding on every insets pass so the content reaches under the
        // system bars, and returns the insets unchanged for the child views.
        ViewCompat.setOnApplyWindowInsetsListener(decorView, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                v.setPadding(0, 0, 0, 0);
                return insets;
            }
        });

        // Back and outside touches do not cancel the dialog; the back key is handled by the key
        // listener below instead.
        setCancelable(false);

        Bundle args = getArguments();

        // After recreation mOnProgress is false if the image was already fetched, so the download
        // below is skipped and the main layout is shown directly.
        if (savedInstanceState != null) {
            mOnProgress = savedInstanceState.getBoolean(ON_PROGRESS_STATE_KEY, true);
            mIsLayoutCompleted = savedInstanceState.getBoolean(IS_LAYOUT_COMPLETE_STATE_KEY, false);
        }

        // The cast yields null when the key is absent; hasMessageObject guards each later use of
        // the message.
        mInAppMessage = (InAppMessage) args.getSerializable(IN_APP_MESSAGE_KEY);

        mCTAController = new CTAController(DialogImageOnlyFragment.this, mInAppMessage);
        mCTAController.claimThisMessageShouldDisplay();

        // Download in-app message images if necessary
        if (hasMessageObject() && mOnProgress) {
            // Runs off the UI thread. If the panel is missing, or no panel image has an OK status
            // after the urgent fetch, it crashes the dialog; otherwise it clears the loading flag
            // before posting showContent, so onCreateInAppMessage takes its display branch.
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Panel panel = mInAppMessage.getPanel();
                    if (panel == null) {
                        crashDialogOnUiThread(activity);
                        return;
                    }
                    ImageStore.getInstance(context).fetchPanelImageUrgent(panel);
                    if (!mInAppMessage.hasAnyPanelWithImageStatusOK()) {
                        crashDialogOnUiThread(activity);
                        return;
                    }
                    mOnProgress = false;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showContent();

                            // The message is reported as shown only after its content has been
                            // laid out; the manager lookup can return null, and then nothing is
                            // reported.
                            InAppMessageManager iamManager = InAppMessageManager.getInstance();
                            if (null != iamManager) {
                                iamManager.treatMessageAsShown(mInAppMessage, activity, null);
                            }
                        }
                    });
                }
            });
        }

        // No outside dismissal, no title bar and no dimming; the panel supplies its own window
        // background color later.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogWindow.setDimAmount(0.0f);

        // Returning false leaves every key to default handling, which cannot cancel the dialog.
        // Back closes the dialog only once loading is over and only on key release, so one press
        // closes it once rather than on both down and up.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // To disable back button behavior during loading
                if (!mOnProgress && event.getAction() == KeyEvent.ACTION_UP
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    // Close dialog
                    mCTAController.closeDialog(false);
                }
                return false;
            }
        });

        // Make the window background transparent
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Records the orientation at creation so the first configuration change has a baseline.
        mCurrentOrientation = context.getResources().getConfiguration().orientation;

        // With a message, the progress layout is set up now; without one, mErrorOnCreate makes
        // onActivityCreated dismiss the dialog.
        if (hasMessageObject()) {
            onCreateInAppMessage(dialog, activity);
        } else {
            // Add some error handling and  graceful termination flow in case
            // the Bundle passed in is absent or incomplete.
            mErrorOnCreate = true;
        }

        return dialog;
    }

    /**
     * Called from the executor thread, so the log and the controller call are posted to the UI
     * thread.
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
     * Returns quietly if the fragment was detached or the dialog is gone, for example when the
     * image finishes after dismissal. It also refreshes the stored orientation before rebuilding
     * the layout.
     */
    private void showContent() {
        final Dialog dialog = getDialog();
        final Activity activity = getActivity();
        if (dialog == null || activity == null) {
            return;
        }
        mCurrentOrientation = activity.getResources().getConfiguration().orientation;
        onCreateInAppMessage(dialog, activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        // Dismisses a dialog created without a message instead of laying it out.
        if (mErrorOnCreate) {
            dialog.dismiss();
            return;
        }
        doLayoutOnActivityCreated();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists both flags so a recreated dialog neither downloads again nor replays the fade.
        outState.putBoolean(ON_PROGRESS_STATE_KEY, mOnProgress);
        outState.putBoolean(IS_LAYOUT_COMPLETE_STATE_KEY, mIsLayoutCompleted);
    }

    private void doLayoutOnActivityCreated() {
        // MATCH_PARENT for screen size, WRAP_CONTENT for content size.
        final Dialog dialog = getDialog();
        final Window dialogWindow = dialog.getWindow();
        // Stretches the dialog window to the full screen on both axes; it is applied again after
        // each orientation rebuild.
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final Dialog dialog = getDialog();
        if (null == dialog) {
            // Of course you can't do anything at here. It's just a
            // confidence check for defensive coding.
            return;
        }
        final Activity activity = getActivity();
        if (null == activity) {
            return;
        }

        // Other configuration changes leave the layout untouched. For example, a
        // portrait-to-landscape turn rebuilds it once, and a later change that is still landscape
        // does nothing.
        if (mCurrentOrientation != newConfig.orientation) {
            mCurrentOrientation = newConfig.orientation;

            if (hasMessageObject()) {
                onCreateInAppMessage(dialog, activity);
                doLayoutOnActivityCreated();
            }
        }
    }

    private boolean hasMessageObject() {
        return null != mInAppMessage;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the image arrived while the fragment was paused, onCreateInAppMessage returned early
        // on the isResumed check; this call lays the message out on return.
        showContent();
    }

    /**
     * This is not same thing with Android Development onCreate. It's used like
     * private method, really.
     */
    private void onCreateInAppMessage(Dialog dialog, Activity activity) {
        final Context appContext = activity.getApplicationContext();
        final Resources res = appContext.getResources();

        // Set the content view only once.
        if (!isContentViewSet(dialog, appContext)) {
            dialog.setContentView(Utils.RID(appContext, "io_repro_android_fragment_message_only_image",
                    "layout"));
        }

        final Panel panelData = mInAppMessage.getPanel();
        if (null == panelData) {
            // Fail gracefully.
            return;
        }

        // Set window background color according to configuration
        final Window window = dialog.getWindow();
        // Replaces the transparent window background set at creation with the panel's configured
        // color.
        window.setBackgroundDrawable(new ColorDrawable(panelData.getWindowBackgroundColor()));

        if (!mOnProgress) {
            // Leaves the progress view in place until resumed; onResume calls this again.
            if (!isResumed()) {
                return;
            }
            Log.d("DialogImageOnly - onCreateInAppMessage");

            // Hide progress layout and show main layout
            LinearLayout layoutDialog = (LinearLayout) dialog.findViewById(Utils.RID(appContext,
                    "io_repro_android_progress_progress_dialog_wrapper", "id"));
            layoutDialog.setVisibility(View.GONE);
            RelativeLayout layoutDialogMain = (RelativeLayout) dialog.findViewById(Utils.RID(appContext,
                    "io_repro_android_message_root", "id"));
            layoutDialogMain.setVisibility(View.VISIBLE);

            // Animate layoutDialogMain if this is first time for completion of layout phase
            if (!mIsLayoutCompleted) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setDuration(res.getInteger(android.R.integer.config_shortAnimTime));

                AnimationSet animSet = new AnimationSet(true);
                animSet.addAnimation(alphaAnimation);
                animSet.setDuration(res.getInteger(android.R.integer.config_shortAnimTime));

                layoutDialogMain.startAnimation(animSet);
            }

            mIsLayoutCompleted = true;

            // Find the image view and close button for listeners
            final AdjustScaledImageView imgMessage = (AdjustScaledImageView) dialog.findViewById(
                    Utils.RID(appContext, "io_repro_android_message_image", "id"));
            final ImageView closeButton = (ImageView) dialog.findViewById(
                    Utils.RID(appContext, "io_repro_android_message_close_button", "id"));

            // Either the pair or its bitmap may be null, and then the image view keeps whatever it
            // already shows.
            Pair<String, Bitmap> imageData = ImageStore.getInstance(appContext).getPanelImage(panelData);
            Bitmap bitmap = null != imageData ? imageData.second : null;

            if (null != bitmap) {
                imgMessage.setImageBitmap(bitmap);
            }

            // Assign button action as event listeners
            imgMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the image triggers the controller's action at index 0.
                    mCTAController.performAction(0);
                }
            });
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close button passes true, whereas the back key passes false.
                    mCTAController.closeDialog(true);
                }
            });
        }
    }

    /**
     * Checks for the progress wrapper view, which exists only once the message layout has been set
     * as content.
     */
    private boolean isContentViewSet(Dialog dialog, Context appContext) {
        return null != dialog.findViewById(Utils.RID(appContext,
                "io_repro_android_progress_progress_dialog_wrapper", "id")
        );
    }

    // CTAView

    @Override
    public void show(FragmentManager manager, String tag) {
        // If a fragment with this tag is already registered, this returns without showing, so
        // repeated calls do not stack a second dialog.
        Fragment existingFrag = manager.findFragmentByTag(tag);
        if (null != existingFrag) {
            Log.v("Fragment for " + tag + " has been already instantiated.");
            return;
        }
        super.show(manager, tag);
    }

    @Override
    public void hide() {
        // Dismisses only when a dialog exists.
        final Dialog dialog = getDialog();
        if (null != dialog) {
            dialog.dismiss();
        }
    }
}
