package io.repro.android.actor.util;

import io.repro.android.User;
import io.repro.android.Utils;

import org.json.JSONObject;

public class UserProfile {

    /**
     * Built once, when the class is first used, from the cached or stored user ID.
     */
    private static User currentUser = new User(UserAnnotation.getCurrentUserAnnotationWithLoadingFromUserProfile(Utils.getApplication()));
    private static final Object lockUser = new Object();

    /**
     * Returns the shared instance held at the time of the call, not a copy.
     */
    public static User getUser() {
        synchronized (lockUser) {
            return currentUser;
        }
    }

    public static void reloadUserForNewAnnotation(String newUserAnnotation) {
        synchronized (lockUser) {
            // The previous user is handed to the new one, and the swap happens under lockUser so
            // readers see either the old or the new user.
            currentUser = new User(newUserAnnotation, currentUser);
        }
    }

    /**
     * This function returns the current user profile copy.
     * @return the current user profile as a JSONObject
     */
    public static JSONObject getCopyOfContextReadyFormattedUserProfile() {
        synchronized (lockUser) {
            return currentUser.getClonedProfile();
        }
    }

    /**
     * This function returns the current user's profile as a JSON object encoded to
     * key-value style objects.
     * @return the user profile as JSONObject
     */
    public static JSONObject dumpUserProfileOfCurrentUserKeyValueStyle() {
        synchronized (lockUser) {
            return currentUser.dumpKeyValueStyleUserProfile();
        }
    }
}
