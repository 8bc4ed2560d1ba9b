package io.repro.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import io.repro.android.actor.Stage;

/**
 * Class for managing the opt-in status of a user.
 */
public final class OptInStatus {

    /**
     * Stored opt-in status.
     */
    private static StoredStates sStoredStates = new StoredStates();

    /**
     * Information about opt-in status of default.
     */
    private static DefaultStatus sDefaultStatus = new DefaultStatus();

    /**
     * Get opt-in status.
     * @return true when the user has opted-in, otherwise false.
     */
    public synchronized static boolean isOptedIn() {
        // An explicitly stored choice always overrides the manifest default.
        if (sStoredStates.isOptedIn() != null) {
            return sStoredStates.isOptedIn();
        } else {
            return sDefaultStatus.isOptedIn();
        }
    }

    /**
     * Set opt-in status.
     * @param optedIn true when the user set to opt-in, otherwise false.
     */
    public synchronized static void setOptedIn(boolean optedIn) {
        // The previous value is read before storing, so the monitor hears only of real changes.
        // Setting the same value twice notifies nothing.
        boolean old = isOptedIn();
        sStoredStates.setOptedIn(optedIn);

        if (!old && optedIn) {
            // Unblocked from the caller's thread too, so an event it tracks right after optIn(true)
            // reaches the tracker after the unblock rather than before the monitor's.
            Stage.stage().tracker().unblockTracking();
            Stage.stage().systemMonitor().didOptIn();
        } else if (old && !optedIn){
            Stage.stage().systemMonitor().didOptOut();
        }
    }

    /**
     * Class for storing information to SharedPreferences.
     */
    public static class StoredStates {

        /**
         * SharedPreferences filename.
         */
        private static final String PREFERENCE_NAME = "io.repro.android.OptInStatus";

        /**
         * Flag whether data was loaded from SharedPreferences.
         */
        private boolean mSyncedWithSharedPreferences = false;

        /**
         * Opt-in status.
         */
        private Boolean mOptedIn = null;

        /**
         * Key of opt-in status in SharedPreferences.
         */
        private static final String PREFERENCE_KEY_OPTED_IN = "OptedIn";

        /**
         * Get opt-in status.
         * @return true when the user has opted-in, false when opted-out, null when not stored.
         */
        Boolean isOptedIn() {
            // If the Application is not available yet, load leaves this flag false, so it retries
            // on the next call. Until then null is returned and the manifest default applies.
            if (!mSyncedWithSharedPreferences) {
                load();
            }
            return mOptedIn;
        }

        /**
         * Set opt-in status.
         * @param optedIn true when the user set to opt-in, otherwise false.
         */
        void setOptedIn(boolean optedIn) {
            mOptedIn = optedIn;
            save();
        }

        /**
         * Load data from SharedPreferences.
         */
        private void load() {
            Application application = Utils.getApplication();
            if (application == null) {
                return;
            }
            final SharedPreferences pref = application.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            if (pref.contains(PREFERENCE_KEY_OPTED_IN)) {
                // The fallback true is never used, since the key was just checked to exist.
                mOptedIn = pref.getBoolean(PREFERENCE_KEY_OPTED_IN, true);
            } else {
                mOptedIn = null;
            }
            mSyncedWithSharedPreferences = true;
        }

        /**
         * Save data to SharedPreferences.
         */
        private void save() {
            Application application = Utils.getApplication();
            if (application == null) {
                return;
            }
            SharedPreferences.Editor editor = application.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
            editor.putBoolean(PREFERENCE_KEY_OPTED_IN, mOptedIn);
            // apply writes to disk asynchronously. Marking the data as synced keeps a later load
            // from replacing the in-memory value with one read before the write lands.
            editor.apply();
            mSyncedWithSharedPreferences = true;
        }

    }

    /**
     * Class for loading and storing opt-in status of default value from metadata.
     */
    public static class DefaultStatus {

        /**
         * Metadata key of opt-in status of default value.
         */
        private static final String METADATA_KEY_OPT_IN_DEFAULT = "io.repro.android.EndUserOptInDefault";

        /**
         * Flag whether data was loaded from metadata.
         */
        private boolean mSyncedWithMetadata = false;

        /**
         * Default opt-in status.
         */
        private boolean mOptInDefault = false;

        /**
         * Get opt-in status of default value.
         * @return Opt-in status.
         */
        boolean isOptedIn() {
            // Metadata is read once per process, because load always marks it synced.
            if (!mSyncedWithMetadata) {
                load();
            }
            return mOptInDefault;
        }

        /**
         * Load data from metadata.
         */
        private void load() {
            Bundle metaData = Utils.getMetaData(Utils.getApplication());
            if (metaData == null || !metaData.containsKey(METADATA_KEY_OPT_IN_DEFAULT)) {
                // With no metadata or no key, the user is opted in by default. A value of the
                // wrong type, such as a string "false", is logged and also treated as true.
                mOptInDefault = true;
            } else {
                Object optedInDefault = metaData.get(METADATA_KEY_OPT_IN_DEFAULT);
                if (optedInDefault instanceof Boolean) {
                    mOptInDefault = (Boolean)optedInDefault;
                } else {
                    Log.e("metadata '" + METADATA_KEY_OPT_IN_DEFAULT + "' must be boolean type.");
                    mOptInDefault = true;
                }
            }
            mSyncedWithMetadata = true;
        }
    }
}
