/*
 * Fetches the Android advertising id on an executor supplied by the caller and hands it to a
 * callback, but only after a manifest meta-data flag has enabled collection.
 * loadAaidCollectionFlagFromManifest must run first: the flag starts false, and while it is false
 * asyncRequestAAID returns at once. The callback is not called when the ads identifier class is
 * absent, the user has limited ad tracking, the id is null, or the lookup throws. Each of those
 * cases is only logged.
 */
package io.repro.android.actor.util;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.repro.android.L;
import io.repro.android.Utils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

public class AAIDUtil {

    public interface Callback {
        void onRetrieveAAID(String aaid);
    }

    private static final String METADATA_KEY_AAID_COLLECTION_FLAG =
            "io.repro.android.AAIDCollectionEnabled";

    /**
     * Returns at once and runs the lookup on the executor, because getAdvertisingIdInfo blocks and
     * throws IllegalStateException on the main thread. The callback fires on the executor's
     * thread.
     */
    public static void asyncRequestAAID(
            final Context context, ExecutorService executor, final Callback callback) {
        if (! getAaidCollectionFlag()) {
            L.Info("AAID collection has been disabled via manifest flag");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                requestAAID(context, callback);
            }
        });
    }

    private static void requestAAID(Context context, Callback callback) {
        if (!isPlayServicesAvailable()) {
            L.Info("AdvertisingIdClient class not found. Unable to retrieve AAID.");
            return;
        }

        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info.isLimitAdTrackingEnabled()) {
                L.Info("Tracking via AAID has been disabled by the end user");
                return;
            }

            String aaid = info.getId();
            if (aaid == null) {
                // should never happen but even so that must not cause a crash
                L.Warn("AAID was null even though AAID seemed enabled");
                return;
            }

            callback.onRetrieveAAID(aaid);
        } catch (IOException | IllegalStateException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException ex) {
            L.Trace("Exception while requesting AAID", ex);
        } catch(Exception ex) {
            L.Error("Unexpected exception while requesting AAID", ex);
        } catch (NoClassDefFoundError ex) {
            L.Warn("The library 'play-services-ads' seems to not be linked in even though " +
                    "'AdvertisingIdClient' was found. AAID not available.", ex);
        }
    }

    /**
     * Checks by reflection, so an app without the ads identifier library gets false instead of a
     * crash.
     */
    private static boolean isPlayServicesAvailable() {
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return true;
        } catch (ClassNotFoundException classNotFoundException) {
            return false;
        }
    }

    private static boolean aaidCollectionFlag = false;

    /**
     * A missing meta-data bundle or key leaves the current flag unchanged. A value that is not a
     * Boolean, such as a string, is logged and ignored.
     */
    public static void loadAaidCollectionFlagFromManifest(Application application) {
        Bundle manifestMetaData = Utils.getMetaData(application);
        if (manifestMetaData == null) {
            return;
        }

        if (!manifestMetaData.containsKey(METADATA_KEY_AAID_COLLECTION_FLAG)) {
            // value not set in the manifest, do nothing
            return;
        }

        Object value = manifestMetaData.get(METADATA_KEY_AAID_COLLECTION_FLAG);
        if (!(value instanceof Boolean)) {
            L.Error("Invalid value set for %s: '%s'", METADATA_KEY_AAID_COLLECTION_FLAG, value);
            return;
        }

        aaidCollectionFlag = (Boolean) value;
        L.Debug("Loaded %s: '%b' from AndroidManifest",
                METADATA_KEY_AAID_COLLECTION_FLAG, aaidCollectionFlag);
    }

    public static boolean getAaidCollectionFlag() {
        return aaidCollectionFlag;
    }
}
