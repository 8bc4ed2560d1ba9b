/*
 * Looks up the Android advertising ID through Google Play services and passes it to a callback,
 * and also holds a flag read from the manifest. retrieveAAID first checks by reflection that
 * AdvertisingIdClient is on the classpath. It then runs the blocking lookup on a single background
 * thread and reports the ID, or an empty string when tracking is limited or the lookup fails.
 * getAaidCollectionFlag returns its false default until loadAaidCollectionFlagFromManifest finds a
 * Boolean entry.
 */
package io.repro.android;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

final class AAIDUtil {

    /**
     * Called on the executor's worker thread, not on the thread that called retrieveAAID.
     */
    interface Callback {
        void onRetrieveAAID(String aaid);
    }

    /**
     * With one worker thread, concurrent requests queue and run one after another instead of
     * calling the Play services lookup in parallel.
     */
    private static ExecutorService executor =
        Utils.newSingleThreadExecutor(AAIDUtil.class.getName());

    static void retrieveAAID(final Context context, final Callback callback) {

        // With a null argument the method returns after the assertion, so no callback is made.
        if (context == null || callback == null) {
            Assert.assertFailed("context and callback should not be null");
            return;
        }

        // When the class check fails nothing is scheduled and the callback is not invoked, so
        // callers get no reply in that case.
        if (isPlayServicesAvailable()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Starts empty so the limit-ad-tracking case and every caught failure below
                    // report an empty string rather than null.
                    String aaid = "";
                    try {
                        // This call blocks, so it runs here on the worker thread rather than on
                        // the caller's.
                        AdvertisingIdClient.Info advertisingIdInfo =
                            AdvertisingIdClient.getAdvertisingIdInfo(context);
                        if (!advertisingIdInfo.isLimitAdTrackingEnabled()) {
                            aaid = advertisingIdInfo.getId();
                        } else {
                            // AAID is disabled by user
                            Log.v("AAID is disabled");
                        }
                    }
                    catch (IOException |
                        IllegalStateException |
                        GooglePlayServicesNotAvailableException |
                        GooglePlayServicesRepairableException e) {
                        // This exception happens in
                        // 1) if play services is not available
                        //      GooglePlayServicesNotAvailableException
                        // 2) if play services needs an update
                        //      GooglePlayServicesRepairableException
                        Log.v(e.getLocalizedMessage());
                    }
                    catch (Exception e) {
                        // not expecting this to happen
                        Log.e(e.getLocalizedMessage());
                    }
                    catch (NoClassDefFoundError e) {
                        // The lib 'play-services-ads' may be missing from the build;
                        // we catch the error and just not use AAID in this case.
                        Log.w("The lib 'play-services-ads' seems to not be linked in. " +
                            "AAID not available. Orig err msg: " + e.getLocalizedMessage());
                    }
                    // The callback must always be called.
                    callback.onRetrieveAAID(aaid);
                }
            });
        }
        else {
            // AAID will simply not be used when the class is not found
            Log.v("AdvertisingIdClient not found");
        }
    }

    // prevent class not found exception
    private static boolean isPlayServicesAvailable() {
        try {
            // Loading by name turns an absent ads library into a checked exception here, instead
            // of a NoClassDefFoundError from a direct reference.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return true;
        }
        catch (ClassNotFoundException e) {
            return false;
        }
    }

    // AAID collection flag

    private final static String METADATA_KEY_AAID_COLLECTION_FLAG = "io.repro.android.AAIDCollectionEnabled";
    /**
     * Stays false unless the manifest has a Boolean under the key, and a later load with a missing
     * or invalid entry leaves the earlier value unchanged.
     */
    private static boolean aaidCollectionFlag = false;

    static void loadAaidCollectionFlagFromManifest() {
        Bundle bundle = Utils.getMetaData();
        if (bundle == null) {
            return;
        }
        if (!bundle.containsKey(METADATA_KEY_AAID_COLLECTION_FLAG)) {
            return;
        }
        Object flagObject = bundle.get(METADATA_KEY_AAID_COLLECTION_FLAG);
        // A value the manifest delivers as a String or Integer rather than a Boolean is logged and
        // ignored.
        if (!(flagObject instanceof Boolean)) {
            Log.e(String.format("Invalid value set for %s: '%s'",
                METADATA_KEY_AAID_COLLECTION_FLAG, flagObject));
            return;
        }
        aaidCollectionFlag = (Boolean)flagObject;
        Log.d(String.format("Loaded %s: '%b' from AndroidManifest",
            METADATA_KEY_AAID_COLLECTION_FLAG, aaidCollectionFlag));
    }

    static boolean getAaidCollectionFlag() {
        return aaidCollectionFlag;
    }
}
