/*
 * Holds in memory, through a lazily created single instance, the last opened link bundle, the
 * open-URL callback and a set of regular-expression URL filters. Filters are added one at a time
 * or loaded from the manifest meta-data, where they are separated by semicolons.
 * isMatchUniversalLinkUrlPattern tests a URL against them. Nothing here is persisted.
 */
package io.repro.android;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
Singleton class to keep the Universal Link related states.
*/

public class UniversalLinkVolatileStorage {
    private static UniversalLinkVolatileStorage sInstance = null;

    private Bundle lastOpenedUniversalLinkBundle;

    /**
     * A set, so adding the same pattern twice keeps a single copy.
     */
    private final Set<String> universalLinkUrlPatterns = new HashSet<>();
    private final static String METADATA_KEY_UNIVERSAL_LINK_URL_FILTER = "io.repro.android.OpenUrlFilterRegExList";

    private Repro.OpenUrlCallback openUrlCallback;

    private UniversalLinkVolatileStorage() {};

    public static UniversalLinkVolatileStorage getInstance() {
        if (sInstance == null) {
            sInstance = new UniversalLinkVolatileStorage();
        }
        return sInstance;
    }

    public void setLastOpenedUniversalLinkBundle(Bundle bundle) {
        this.lastOpenedUniversalLinkBundle = bundle;
    }

    public Bundle getLastOpenedUniversalLinkBundle() {
        return lastOpenedUniversalLinkBundle;
    }

    public void addOpenUrlFilterPattern(String urlPattern) {
        if (urlPattern != null && !urlPattern.isEmpty()) {
            Log.i("URL pattern '" + urlPattern + "' is set in OpenUrlFilter.");
            universalLinkUrlPatterns.add(urlPattern);
        } else {
            Log.d("OpenUrlFilter cannot be null or empty");
        }
    }

    public void loadUniversalLinkUrlFilterFromManifest(Application application) {
        Bundle metaData = getMetaData(application);
        if (metaData == null) {
            return;
        }

        String urlFilterStr = metaData.getString(METADATA_KEY_UNIVERSAL_LINK_URL_FILTER);
        if (urlFilterStr == null) {
            Log.d("OpenUrlFilter is not set in AndroidManifest. Skip loading.");
            return;
        }

        // Splitting a;;b yields a, an empty string and b; addOpenUrlFilterPattern rejects the
        // empty piece with a debug log. A trailing semicolon produces no empty piece, because
        // split drops trailing empty strings.
        for (String url: urlFilterStr.split(";")) {
            addOpenUrlFilterPattern(url);
        }
    }

    private Bundle getMetaData(Application application) {
        if (application == null) {
            return null;
        }
        try {
            String pname = application.getPackageName();
            ApplicationInfo appInfo = application.getPackageManager().getApplicationInfo(pname, PackageManager.GET_META_DATA);
            return appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }


    public void setOpenUrlCallback(Repro.OpenUrlCallback callback) {
        this.openUrlCallback = callback;
    }

    public Repro.OpenUrlCallback getOpenUrlCallback() {
        return this.openUrlCallback;
    }

    /**
     * Each pattern is compiled on every call and tested with find(), so it matches anywhere in the
     * URL: a filter /item/ matches any URL containing /item/. An invalid expression throws when it
     * is compiled here, not when it is added. Set iteration order is unspecified, so when several
     * filters match, the one logged may vary.
     */
    public boolean isMatchUniversalLinkUrlPattern(String url) {
        if (url == null || url.isEmpty()) return false;

        for (String urlPattern: universalLinkUrlPatterns) {
            Pattern pattern = Pattern.compile(urlPattern);
            Matcher matcher = pattern.matcher(url);
            boolean isMatch = matcher.find();
            if (isMatch) {
                Log.d("The executed URL '" + url + "' matched the URL filter pattern '" + urlPattern + "'.");
                return true;
            }
        }
        Log.d("The URL executed did not match the URL filter.");
        return false;
    }

}
