/*
 * Holds the current user ID in a static cache guarded by userAnnotationLock and stores it under
 * key "id" in the "io.repro.user" shared preferences. The public setter rejects null or empty
 * input, trims the ID to 191 characters and stores it. On a real change it tells UserProfile and
 * the stage's configurator, in-app messaging and chunk uploader. If no Application exists yet, the
 * value is only cached and marked; saveOrReloadUserAnnotationInCaseApplicationBecomesAvailable
 * later writes it out, or loads the stored value when nothing was set.
 */
package io.repro.android.actor.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import io.repro.android.L;
import io.repro.android.actor.Stage;

public class UserAnnotation {
    private static final int USER_ID_LENGTH_MAX = 191;

    /**
     * An empty string also means "not loaded yet", so when preferences hold an empty ID, the
     * loading getter reads them again on every call.
     */
    private static String userAnnotation = ""; // caching
    /**
     * Set when a new ID arrives before an Application exists, and cleared once that value is
     * written to preferences.
     */
    private static boolean valueMustBeSavedLater = false;
    private static final Object userAnnotationLock = new Object();

    /**
     * A missing Application only logs a warning: the ID is still cached and saved later.
     * Notifications are sent only when the value actually changed.
     */
    public static void processUnsafeUserProvidedUserAnnotation(String newUserAnnotation) {
        if (newUserAnnotation == null) {
            L.Error("It is not possible to pass 'null' as User ID");
            return;
        }

        String candidateUserAnnotation = newUserAnnotation;
        if (candidateUserAnnotation.isEmpty()) {
            L.Warn("User ID cannot be an empty string");
            return;
        }
        if (VolatileStorage.getSystemApplication() == null) {
            L.Warn("Repro.setUserID() called before setup was called. Will be handled gracefully, but should be avoided.");
        }

        if (validateAndSaveNewUserAnnotation(candidateUserAnnotation, VolatileStorage.getSystemApplication())) {
            // Re-read from the cache so that the listeners get the trimmed ID rather than the raw
            // input.
            newUserAnnotation = getCurrentUserAnnotationAssumingItWasAlreadySet();
            UserProfile.reloadUserForNewAnnotation(newUserAnnotation);
            Stage.stage().configurator().userAnnotationHasChangedTo(newUserAnnotation);
            Stage.stage().inAppMsg().userAnnotationChangedTo(newUserAnnotation);
            Stage.stage().chunkUploader().userAnnotationChangedTo(newUserAnnotation);
        }
    }

    /**
     * @param application can be null, if it is null userID can be saved later
     * @return true if the user ID was changed
     */
    public static boolean validateAndSaveNewUserAnnotation(String newUserAnnotation, @Nullable Application application) {

        // Example: a 200-character ID keeps its first 191 characters, and that trimmed form is
        // what gets compared and stored.
        if (userAnnotationNeedsTrimming(newUserAnnotation)) {
            String trimmedUserAn = newUserAnnotation.substring(0, USER_ID_LENGTH_MAX);
            L.Warn("Too long user id : The user id must be shorter than " + USER_ID_LENGTH_MAX
                    + " characters. It is trimmed to fit within " + USER_ID_LENGTH_MAX + " characters.\n" +
                    "original: '" + newUserAnnotation + "'\n" +
                    "trimmed:  '" + trimmedUserAn + "'");
            newUserAnnotation = trimmedUserAn;
        }

        // Comparing and storing under one lock means two concurrent calls with the same value
        // report a change only once.
        synchronized (userAnnotationLock) {
            if (userAnnotation.equals(newUserAnnotation)) {
                L.Info( "Won't set user ID to '%s', already set to this value", newUserAnnotation);
                return false;
            }

            userAnnotation = newUserAnnotation;

            if (application != null) {
                saveValueIntoUserProfiles(userAnnotation, application);
            } else {
                valueMustBeSavedLater = true;
            }
        }

        L.Info("Set user ID: " + newUserAnnotation);
        return true;
    }

    /**
     * Gets the currently set user id, loads it from the shared preferences if no value is cached yet
     * (userAnnotation == ""). The loaded value may be empty as well.
     * @return loaded userid if there was a load, or the cached value
     */
    public static String getCurrentUserAnnotationWithLoadingFromUserProfile(Application application) {
        // A non-empty cache, including a value set before the Application existed, is returned
        // without reading preferences.
        synchronized (userAnnotationLock) {
            if (UserAnnotation.userAnnotation.isEmpty()) {
                UserAnnotation.userAnnotation = loadPreviouslySavedValueFromUserProfiles(application);
            }
            return UserAnnotation.userAnnotation;
        }
    }

    /**
     * Gets the currently set user id from the cached value.
     */
    public static String getCurrentUserAnnotationAssumingItWasAlreadySet() {
        synchronized (userAnnotationLock) {
            return userAnnotation;
        }
    }

    /**
     * Run once an Application exists. A pending value overwrites whatever preferences hold.
     * Otherwise an empty cache is filled from preferences, which may still yield "".
     */
    public static void saveOrReloadUserAnnotationInCaseApplicationBecomesAvailable(Application application) {
        synchronized (userAnnotationLock) {
            if (valueMustBeSavedLater) {
                valueMustBeSavedLater = false;
                saveValueIntoUserProfiles(userAnnotation, application);
            } else {
                if (userAnnotation.isEmpty()) {
                    userAnnotation = loadPreviouslySavedValueFromUserProfiles(application);
                }
            }
        }
    }

    // Private
    private static boolean userAnnotationNeedsTrimming(String originalUid) {

        if (originalUid.length() > USER_ID_LENGTH_MAX) {
            return true;
        }
        return false;
    }

    private static String loadPreviouslySavedValueFromUserProfiles(Application application) {
        // Uses the same file name and key as the saver below, and a missing key yields "".
        SharedPreferences pref = application.getSharedPreferences("io.repro.user", Context.MODE_PRIVATE);
        return pref.getString("id", "");
    }

    private static void saveValueIntoUserProfiles(String newUserAnnotation, Application application) {
        SharedPreferences pref = application.getSharedPreferences("io.repro.user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("id", newUserAnnotation);
        // commit writes synchronously, so the calling thread blocks while still holding
        // userAnnotationLock.
        editor.commit();
    }
}
