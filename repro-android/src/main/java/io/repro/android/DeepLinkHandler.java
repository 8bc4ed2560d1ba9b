/*
 * Activity that receives deep links whose scheme has the form rpr-<appId> and whose nine-digit
 * host must equal a hash of that app ID. The only command it acts on is
 * set_user_profile/v1/___repro___tester_candidate_date, which records a tester candidate date on
 * the user profile. A link with a missing part or a wrong hash is logged and ignored. Any link
 * that passes the hash check finishes this activity and opens the app's launch activity, whether
 * or not its path names a known command.
 */
package io.repro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import io.repro.android.actor.util.UserProfile;

import java.util.Date;
import java.util.List;

public class DeepLinkHandler extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            Assert.assertFailed("intent should not be null");
            return;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            Log.v("DeepLinkHandler: uri is null");
            return;
        }

        String scheme = uri.getScheme();
        if (scheme == null) {
            Log.v("DeepLinkHandler: scheme is null. uri: " + uri);
            return;
        }

        String host = uri.getHost();
        if (host == null) {
            Log.v("DeepLinkHandler: host is null. uri: " + uri);
            return;
        }

        if (!hasValidHash(scheme, host)) {
            Log.v("DeepLinkHandler: hash value is invalid. uri: " + uri);
            return;
        }

        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.isEmpty()) {
            Log.v("DeepLinkHandler: path is null. uri: " + uri);
            return;
        }

        // Other commands, other versions and extra segments have no effect here but still reach
        // the relaunch below.
        switch (pathSegments.get(0)) {
            case "set_user_profile":
                if (pathSegments.size() == 3 && "v1".equals(pathSegments.get(1))) {
                    setUserProfile(pathSegments);
                }
                break;

            default:
                break;
        }

        Context context = getApplicationContext();
        if (context == null) {
            Assert.assertFailed("context should not be null");
            return;
        }

        // Finishing first takes this activity off the back stack before the app's launch activity
        // starts.
        finish();

        Intent appStartIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        startActivity(appStartIntent);
    }

    private boolean hasValidHash(String scheme, String host) {
        if (scheme == null) {
            return false;
        }

        if (host.length() != 9) { // 10^8 <= hash <= 10^9 - 1 (9 digits)
            return false;
        }

        // For example, rpr-abc splits into rpr and abc; a scheme with a second dash gives more
        // parts and is rejected.
        String[] schemeParts = scheme.split("-");
        if (schemeParts.length == 2 && "rpr".equals(schemeParts[0])) {
            long appIdHash = calcHash(schemeParts[1]);
            if (appIdHash == 0L) {
                return false;
            }
            try {
                // A non-numeric host throws NumberFormatException and falls through to false.
                return appIdHash == Long.parseLong(host);
            } catch (NumberFormatException e) {
                Log.v("DeepLinkHandler: Invalid deeplink url; host: " + host);
            }
        }

        return false;
    }

    private long calcHash(String appId) {
        // B = 888888887, C = 100000000
        final long B = 888888887;
        final long C = 100000000;

        long hash = 0;
        // Each character adds its code, multiplies by it, reduces modulo B and adds C, so any
        // non-empty ID ends between 100000000 and 988888886, which is always nine digits. For "a":
        // (0 + 97) * 97 = 9409, 9409 mod B = 9409, and 9409 + C = 100009409. Intermediate values
        // stay below about 6.5e13, well inside a long.
        for (char ch: appId.toCharArray()) {
            hash += ch;
            hash *= ch;
            hash %= B;
            hash += C;
        }
        return hash;
    }

    /**
     * The caller has checked that pathSegments has exactly three entries, so index 2 is the key.
     */
    private void setUserProfile(List<String> pathSegments) {
        final String profileKey = pathSegments.get(2);

        switch (profileKey) {
            case "___repro___tester_candidate_date":
                // Stamps the current time; the link does not carry a date.
                UserProfile.getUser().setTesterCandidateDate(new Date());
                break;

            default:
                Log.e("DeepLinkHandler: invalid command. key: " + profileKey);
        }
    }
}
