/*
 * Handles a tapped push notification: it reads the extras from the intent that started it, records
 * the open only if the user is opted in, closes itself and then starts the real destination. A
 * non-blank "rpr_url" extra becomes an ACTION_VIEW intent; otherwise the app's launch intent is
 * used. A URL that matches the universal-link pattern goes to the registered open-URL callback if
 * one exists. If no callback exists, the bundle is stored for later and the app is started
 * plainly. If starting the chosen intent fails, it retries with the launch intent.
 */
package io.repro.android.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.OptInStatus;
import io.repro.android.PushNotification;
import io.repro.android.Repro;
import io.repro.android.UniversalLinkVolatileStorage;

public class IntentHandler extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get Intent
        Intent intent = getIntent();
        // A missing intent or extras bundle is reported through Assert and nothing else happens,
        // so no destination is started.
        if (intent == null) {
            Assert.assertFailed("intent should not be null");
            return;
        }

        // Handle the Intent
        handleStartActivityAction(intent.getExtras());
    }

    // private

    private void handleStartActivityAction(Bundle bundle) {
        Context context = getApplicationContext();

        if (context == null) {
            Assert.assertFailed("context should not be null");
            return;
        }
        if (bundle == null) {
            Assert.assertFailed("bundle should not be null");
            return;
        }

        // Track

        if (OptInStatus.isOptedIn()) {
            // The value under "repro" is passed as is, and may be null when the extra is absent.
            PushNotification.trackNotificationOpened(context, bundle.getString("repro"));
        } else {
            Log.v("Didn't track opened notification: end user opted out.");
        }

        // Close this activity
        finish();

        String messageUrl = bundle.getString("rpr_url");
        // The copy is what gets attached to the started intent, so the "rpr_url" edits below leave
        // the stored original bundle untouched.
        Bundle tmpBundle = new Bundle(bundle);

        // A matching URL is handed to the callback and no Activity is started. For example, if the
        // pattern matches and a callback exists, the method returns here after calling onOpened
        // with the parsed URL.
        if (UniversalLinkVolatileStorage.getInstance().isMatchUniversalLinkUrlPattern(messageUrl)) {
            // If the Android application is already running, run Open URL Callback.
            Repro.OpenUrlCallback callback = UniversalLinkVolatileStorage.getInstance().getOpenUrlCallback();
            // The callback's presence is read here as the sign that the app is already running.
            // Without a callback, the full bundle, URL included, is stored and the URL is cleared
            // from the copy.
            if (callback != null) {
                Log.d("Since the application is already running, OpenUrl Callback is executed immediately.");
                callback.onOpened(Uri.parse(messageUrl));
                return;
            }
            // If the Android application has not been started,
            // execute the Open URL Callback when it is started.
            UniversalLinkVolatileStorage.getInstance().setLastOpenedUniversalLinkBundle(bundle);
            Log.d("Pending execution of the universal link because the application has not yet been started.");
            // Clear the URL so the Activity is started with the launch Intent
            // instead of the universal link.
            tmpBundle.remove("rpr_url");
            // After this, getIntentToStartActivity finds a null "rpr_url" and falls through to the
            // launch intent.
            tmpBundle.putString("rpr_url", null);
        }

        Intent intent = getIntentToStartActivity(context, tmpBundle);
        // The same bundle is attached to the fallback intent, so the destination still receives
        // the notification extras.
        if (!startActivity(context, intent, tmpBundle)) {
            Log.e("Failed to start Activity. Fallback to starting with launch Intent.");
            startActivity(context, getLaunchIntent(context), tmpBundle);
        }
    }

    private Intent getIntentToStartActivity(Context context, Bundle bundle) {
        try {
            // if the url is set
            String urlStr = bundle.getString("rpr_url");
            if (urlStr != null) {
                urlStr = urlStr.trim();
            }
            if ((urlStr != null) && (! urlStr.isEmpty())) {
                Log.v("Open URL via push notification: " + urlStr);
                Uri uri = Uri.parse(urlStr);
                if (uri != null) {
                    return new Intent(Intent.ACTION_VIEW, uri);
                } else {
                    Log.e("Failed to parse URL: " + urlStr);
                }
            }
            // return Activity launch Intent as default
            return getLaunchIntent(context);

        } catch (Exception e) {
            Assert.assertFailed("Failed to get Intent to start Activity", e);
            return null;
        }
    }

    /**
     * Asks the package manager for this app's own launcher entry.
     */
    private Intent getLaunchIntent(Context context) {
        return context.getPackageManager()
          .getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * Returns false instead of throwing, either on null arguments or on any exception while
     * starting, so the caller can try its fallback.
     */
    private boolean startActivity(Context context, Intent intent, Bundle bundle) {
        if (context == null || intent == null || bundle == null) {
            Assert.assertFailed("context, intent and bundle should be not null");
            return false;
        }

        try {
            // DEBUG
            Log.v("Intent to start Activity: " + intent.toString());

            // Start activity
            intent.putExtras(bundle);
            // This calls the inherited Activity.startActivity, not this helper. It runs after
            // finish() because finish only schedules the close.
            startActivity(intent);

            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
