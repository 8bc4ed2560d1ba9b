/*
 * Shows an in-app HTML message as a full-screen, transparent dialog that hosts a WebView.
 * newInstance packs the message, the rendered HTML, metadata, a cookie, a JSON string and optional
 * event properties into arguments. onCreateDialog unpacks them, injects a raw-resource script into
 * the HTML, creates the tracker and the CTAController, and marks the message shown once. onResume
 * and orientation changes build the WebView content through showContent and onCreateInAppMessage.
 * Closing goes through CTAController: back key, two double taps, or closeDialog, and hide fades
 * the WebView out before dismissing.
 */
package io.repro.android.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import io.repro.android.Assert;
import io.repro.android.InAppWebTracker;
import io.repro.android.JavaScriptIntegrator;
import io.repro.android.Log;
import io.repro.android.message.model.InAppMessage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;

import static io.repro.android.Utils.RID;

public class HtmlMessageFragment
        extends DialogFragment implements CTAController.CTAView
{
    /**
     * Argument and saved-state keys; each is prefixed with the class name so it cannot clash with
     * other entries in the same Bundle.
     */
    private static final String ON_PROGRESS_STATE_KEY = "io.repro.android.message.HtmlMessageFragment" +
            ".ON_PROGRESS_STATE_KEY";
    private static final String IN_APP_MESSAGE_KEY = "io.repro.android.message.HtmlMessageFragment" +
            ".IN_APP_MESSAGE_KEY";
    private static final String RENDERED_HTML_KEY = "io.repro.android.message.HtmlMessageFragment" +
            ".RENDERED_HTML_KEY";
    private static final String METADATA_KEY = "io.repro.android.message.HtmlMessageFragment.METADATA";
    private static final String SILVER_EGG_COOKIE_KEY = "io.repro.android.message.HtmlMessageFragment" +
            ".SILVER_EGG_COOKIE_KEY";
    private static final String SILVER_EGG_JSON_KEY = "io.repro.android.message.HtmlMessageFragment" +
            ".SILVER_EGG_JSON_KEY";
    private static final String EVENT_PROPERTIES_KEY = "io.repro.android.message.HtmlMessageFragment" +
            ".EVENT_PROPERTIES";
    /**
     * Base URL passed to loadDataWithBaseURL, so relative URLs in the injected HTML resolve
     * against it.
     */
    private static final String BASE_URL_STRING = "https://io.repro.repro/";

    private InAppMessage mInAppMessage = null;

    private CTAController mCTAController = null;

    /**
     * HTML with the script already injected; filled once per instance in onCreateDialog and reused
     * when the dialog is rebuilt.
     */
    private String mRenderedHtml = null;

    private String metadata = null;

    private String mSilverEggJson = null;

    private WebView mWebView = null;

    private   GestureDetector mGestureDetector;
    /**
     * Number of double taps seen within the current 700 ms window; two of them close the message.
     */
    private   int doubleTapCount = 0;
    private   Handler doubleTapHandler = null;

    private InAppWebTracker mTracker = null;

    /**
     * Set once a close has been started, so later double taps, back presses and closeDialog calls
     * do not close again.
     */
    private boolean mIsCloseExecuted = false;

    private boolean mIsAnimating = false;

    /**
     * Last known orientation; onConfigurationChanged rebuilds the content only when the new value
     * differs.
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * True until onCreateDialog first shows content and marks the message shown; saved in
     * onSaveInstanceState so a recreated fragment does not mark it again.
     */
    private boolean mOnProgress = true;

    /**
     * Set when no message could be read from the arguments; onActivityCreated then dismisses the
     * dialog.
     */
    private boolean mErrorOnCreate = false;

    public static HtmlMessageFragment newInstance(@NonNull InAppMessage message,
                                                  @NonNull String renderedHtml,
                                                  @NonNull String metadata,
                                                  @NonNull String silverEggCookie,
                                                  @NonNull String silverEggJson,
                                                  @Nullable Map<String, Object> eventProperties)
    {
        HtmlMessageFragment fragment = new HtmlMessageFragment();

        Bundle args = new Bundle();
        args.putSerializable(IN_APP_MESSAGE_KEY, message);
        args.putString(SILVER_EGG_COOKIE_KEY, silverEggCookie);
        args.putString(RENDERED_HTML_KEY, renderedHtml);
        args.putString(METADATA_KEY, metadata);
        args.putString(SILVER_EGG_JSON_KEY, silverEggJson);
        // The properties map is copied into a HashMap so it can be stored as Serializable; a null
        // or empty map leaves the key absent, and onCreateDialog then keeps the script's
        // placeholder untouched.
        if (eventProperties != null && !eventProperties.isEmpty()) {
            args.putSerializable(EVENT_PROPERTIES_KEY, new HashMap(eventProperties));
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    private String readRawResource(String resourceName) {
        // Both streams are closed by try-with-resources, even when reading fails.
        try (
                InputStream is = getResources().openRawResource(
                        RID(getActivity().getApplicationContext(), resourceName, "raw")
                );
                BufferedReader br = new BufferedReader(new InputStreamReader(is))
        ) {
            StringBuilder builder = new StringBuilder();
            String line;
            // A newline is appended after every line, so the result always ends in "\n", even if
            // the resource does not.
            while ((line = br.readLine()) != null) {
                builder.append(line).append("\n");
            }
            return builder.toString();
        } catch (Exception e) {
            Log.d("Failed to load the raw resource: " + resourceName);
        }
        return null;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Activity activity = getActivity();
        if (activity == null) {
            Log.e("Failed to show In-App message: something goes wrong while creating Fragment");
            // Returning null here means no dialog is built for this fragment.
            return null;
        }
        Context context = activity.getApplicationContext();
        Dialog dialog = new Dialog(activity, RID(activity, "io_repro_android_InAppDialog", "style"));
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow == null) {
            Log.e("Failed to show In-App message: dialogWindow is null");
            return null;
        }

        // If FULL SCREEN in parent Activity should be used
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Draw the dialog edge to edge, ignoring the system window insets
        WindowCompat.setDecorFitsSystemWindows(dialogWindow, false);
        View decorView = dialogWindow.getDecorView();
        ViewCompat.setOnApplyWindowInsetsListener(decorView, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v,
                                                          @NonNull WindowInsetsCompat insets) {
                // Zeroing the decor padding on every insets pass keeps the content edge to edge;
                // the insets themselves are passed on unchanged.
                v.setPadding(0, 0, 0, 0);
                return insets;
            }
        });

        // Not cancelable, so the back key and outside touches do not dismiss the dialog by
        // themselves; the key listener below routes back presses through the CTAController
        // instead.
        setCancelable(false);

        Bundle args = getArguments();

        if (savedInstanceState != null) {
            // Missing state keeps the default true, so a fresh start shows content and marks the
            // message shown.
            mOnProgress = savedInstanceState.getBoolean(ON_PROGRESS_STATE_KEY, true);
        }

        mInAppMessage = (InAppMessage) args.getSerializable(IN_APP_MESSAGE_KEY);

        // The tracker, HTML, metadata and JSON are each built only when still null, so a second
        // onCreateDialog on the same instance keeps the first values.
        if (mTracker == null) {
            String theSilverEggCookie = args.getString(SILVER_EGG_COOKIE_KEY);
            mTracker = new InAppWebTracker(this, mInAppMessage, theSilverEggCookie);
        }

        String propertiesJsonStr = null;
        if (args.getSerializable(EVENT_PROPERTIES_KEY) != null) {
            // parse event props
            try {
                Map<String, Object> propMap =
                        (Map<String, Object>) args.getSerializable(EVENT_PROPERTIES_KEY);
                // JSONObject turns the map into a JSON object string, for example {"plan":"gold"};
                // any failure leaves propertiesJsonStr null and the placeholder in place.
                JSONObject jsonObject = new JSONObject(propMap);
                propertiesJsonStr = jsonObject.toString();
            } catch (Exception e) {
                Log.d("HtmlMessageFragment: Failed to parse event properties");
            }
        }

        if (mRenderedHtml == null) {
            String theRenderedHtml = args.getString(RENDERED_HTML_KEY);
            String script = readRawResource("in_app_message_script");
            if (propertiesJsonStr != null) {
                String propScript = "Repro.triggeredEventProperties = " +  propertiesJsonStr + ";\n";
                // Replaces the script's null placeholder with a real assignment, for example
                // "Repro.triggeredEventProperties = {\"plan\":\"gold\"};\n".
                script = script.replace("Repro.triggeredEventProperties = null;", propScript);
            }
            // The script is inserted just before the first closing script tag only;
            // quoteReplacement stops "$" and "\" in the script from being read as group references
            // by replaceFirst.
            final String replacedHtml = theRenderedHtml.replaceFirst("</script>",
                    "\n" + Matcher.quoteReplacement(script) + "</script>");
            mRenderedHtml = replacedHtml;
        }

        if (metadata == null) {
            metadata = args.getString(METADATA_KEY);
        }

        if (mSilverEggJson == null) {
            mSilverEggJson = args.getString(SILVER_EGG_JSON_KEY);
        }

        mCTAController = new CTAController(this, mInAppMessage);
        // Runs on every dialog creation, before the message is shown.
        mCTAController.claimThisMessageShouldDisplay();

        // show the content and mark the message as shown
        if (hasMessageObject() && mOnProgress) {
            mOnProgress = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // showContent returns early while there is no dialog or activity; onResume
                    // calls it again, so content is built once the fragment is resumed.
                    showContent();
                    InAppMessageManager im = InAppMessageManager.getInstance();
                    if (im != null) {
                        im.treatMessageAsShown(mInAppMessage, activity, metadata);
                    }
                }
            });
        }

        mGestureDetector = new GestureDetector(getActivity(), createQuadrupleTapGesture());

        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogWindow.setDimAmount(0.0f);

        // 戻るボタンをクリックされた場合に閉じるようにする
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // While the content is not yet shown, back presses are ignored.
                if (mOnProgress) {
                    return false;
                }
                // Acting only on ACTION_UP handles one back press once, not on both key down and
                // key up.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (!mIsCloseExecuted) {
                        mCTAController.closeDialog(false);
                    }
                }
                // Always returns false, so the key event is never consumed by this listener.
                return false;
            }
        });
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Records the starting orientation so onConfigurationChanged can tell a real rotation from
        // other configuration changes.
        mCurrentOrientation = context.getResources().getConfiguration().orientation;

        // A missing message still returns a dialog; onActivityCreated dismisses it through this
        // flag.
        if (!hasMessageObject()) {
            mErrorOnCreate = true;
        }

        return dialog;
    }

    private boolean hasMessageObject() {
        return (null != mInAppMessage);
    }

    @NonNull
    private GestureDetector.SimpleOnGestureListener createQuadrupleTapGesture() {
        // Each double tap raises the count and schedules a reset 700 ms later. Example: a double
        // tap at 0 ms gives count 1; another at 400 ms gives count 2 and closes. If the second
        // comes at 800 ms, the reset at 700 ms has already zeroed the count, so it only counts as
        // 1.
        return new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // After a close has started, double taps pass straight to the default handling.
                if (mIsCloseExecuted) {
                    return super.onDoubleTap(e);
                }
                doubleTapCount += 1;
                if (doubleTapHandler == null) {
                    // Created lazily on the main looper, so the reset runs on the UI thread
                    // together with the gesture callbacks.
                    doubleTapHandler = new Handler(Looper.getMainLooper());
                }
                doubleTapHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleTapCount = 0;
                    }
                }, 700);
                if (doubleTapCount >= 2 && mTracker != null) {
                    // Marking the close first makes any further double taps do nothing.
                    mIsCloseExecuted = true;
                    mCTAController.closeDialog(false);
                }
                return super.onDoubleTap(e);
            }
        };
    }

    private void showContent() {
        Dialog dialog = getDialog();
        Activity activity = getActivity();
        if (dialog == null || activity == null) {
            return;
        }
        // Refreshes the orientation so a rotation that happened while the fragment was not visible
        // does not cause an extra rebuild later.
        mCurrentOrientation = activity.getResources().getConfiguration().orientation;
        onCreateInAppMessage(dialog, activity);
    }

    private void onCreateInAppMessage(Dialog dialog, Activity activity) {
        final Context context = activity.getApplicationContext();

        // Check if content view is already set
        if (!isContentViewSet(dialog, context)) {
            dialog.setContentView(RID(context,"io_repro_android_fragment_message_html", "layout"));
        }

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow == null) {
            Log.e("Failed to show In-App message: dialogWindow is null");
            return;
        }
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Until the content is ready and the fragment is resumed, only the layout with its
        // progress wrapper is shown; the WebView is set up on a later call.
        if (mOnProgress) {
            return;
        }
        if (!isResumed()) {
            return;
        }
        Log.d("HtmlMessage - onCreateInAppMessage");

        // The WebView is configured once per instance and kept across orientation rebuilds.
        if (mWebView == null) {
            initializeWebView(context, dialog);
        }

        LinearLayout progressWrapperLayout = dialog.findViewById(RID(context,
                "io_repro_android_progress_progress_dialog_wrapper", "id"));
        // Swaps the progress wrapper for the message root.
        progressWrapperLayout.setVisibility(View.GONE);

        RelativeLayout mainWrapperLayout = dialog.findViewById(RID(context,
                "io_repro_android_message_root", "id"));
        mainWrapperLayout.setVisibility(View.VISIBLE);

        // Loads the HTML only when nothing is loaded yet, so rotations and resumes keep the
        // current page and its script state.
        if (mWebView.getUrl() == null) {
            mWebView.loadDataWithBaseURL(BASE_URL_STRING, mRenderedHtml,  "text/html", "UTF8", null);
        }
    }

    private void initializeWebView(Context context, Dialog dialog) {
        if (mTracker == null) {
            // The tracker is used as the WebViewClient below, so it must exist before the WebView
            // is set up.
            Assert.assertFailed("HtmlMessageFragment: Before fragment creation, you have to set a WebViewClient instance.");
        }

        mWebView = dialog.findViewById(RID(context, "io_repro_android_message_html_webview", "id"));
        if (mWebView == null) {
            return;
        }
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Consuming long clicks keeps text selection and the context menu from opening on the
        // message.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        mWebView.setLongClickable(false);

        WebSettings settings = mWebView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        // 拡大縮小を無効
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        // Wide viewport with overview mode makes the page use its viewport meta tag and fit the
        // dialog width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Lets media in the message start playing without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);

        // Page navigation and loading events are handled by the tracker.
        mWebView.setWebViewClient(mTracker);

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are consumed only when the gesture detector handles them; others reach
                // the WebView as usual.
                return mGestureDetector.onTouchEvent(event);
            }
        });
        // Exposes the JSON string to the page's JavaScript under the name
        // __repro_native_interface.
        mWebView.addJavascriptInterface(
                new JavaScriptIntegrator.InAppJavaScriptInterface(mSilverEggJson),
                "__repro_native_interface");
    }

    private boolean isContentViewSet(Dialog dialog, Context context) {
        // The progress wrapper exists only after the message layout was set, so its presence shows
        // the content view is already in place.
        return (dialog.findViewById(RID(context,
                "io_repro_android_progress_progress_dialog_wrapper", "id")) != null);
    }

    // 表示に関わるパラメータを設定
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        // A dialog built without a message is dismissed right away instead of being laid out.
        if (mErrorOnCreate) {
            dialog.dismiss();
            return;
        }

        doLayoutOnActivityCreated();
    }

    private void doLayoutOnActivityCreated() {
        Dialog dialog = getDialog();
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow == null) {
            Log.e("Failed to show In-App message: dialogWindow is null");
            return;
        }
        // The dialog window fills the screen; this is applied again after each orientation
        // rebuild.
        dialogWindow.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
    }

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

        // Only real orientation changes rebuild the layout and window size; other configuration
        // changes are ignored.
        if (mCurrentOrientation != newConfig.orientation) {
            mCurrentOrientation = newConfig.orientation;
            if (hasMessageObject()) {
                onCreateInAppMessage(dialog, activity);
                doLayoutOnActivityCreated();
            }
        }
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // If a fragment with the same tag is already attached, no second dialog is shown.
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment != null) {
            Log.v("Fragment for " + tag + " has been already instantiated.");
            return;
        }
        super.show(manager, tag);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whether the message still has to be shown and marked, so a recreated fragment does
        // not mark it twice.
        outState.putBoolean(ON_PROGRESS_STATE_KEY, mOnProgress);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            // Forwards the lifecycle so the WebView resumes timers and media, then tries to build
            // or refresh the content.
            mWebView.onResume();
        }
        showContent();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            // The WebView is destroyed and released before the fragment itself is destroyed.
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void hide() {
        // Dismissal waits for the fade-out to end, so the message fades instead of vanishing.
        Runnable onAnimationEnd = new Runnable() {
            @Override
            public void run() {
                Dialog dialog = getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };
        execFadeOutAnimation(onAnimationEnd);
    }

    private void execFadeOutAnimation(final Runnable onAnimationEndFunction) {
        // Later calls are ignored once a fade has started; the flag is not cleared in this class.
        if (mIsAnimating) {
            return;
        }
        mIsAnimating = true;

        Context context = getActivity().getApplicationContext();
        Resources resources = context.getResources();

        final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        // fillAfter keeps the WebView transparent after the fade, so it does not flash back before
        // the dismissal.
        animation.setFillAfter(true);
        // The fade lasts the platform's short animation time.
        animation.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));

        final Handler handler = new Handler();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end callback is posted to the handler instead of being run directly, so the
                // dismissal happens after the animation callback has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAnimationEndFunction.run();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        final AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(animation);
        animationSet.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));

        if (mWebView != null) {
            mWebView.startAnimation(animationSet);
        }
    }

    public boolean performAction(int actionIndex){
        // Action handling is left to the CTAController; its result is returned unchanged.
        return mCTAController.performAction(actionIndex);
    }

    public boolean closeDialog(boolean isExecuteOnClosed) {
        // Later calls return true without closing again, so the controller's close logic runs at
        // most once through this method.
        if (mIsCloseExecuted) {
            return true;
        }
        mIsCloseExecuted = true;
        return mCTAController.closeDialog(isExecuteOnClosed);
    }
}
