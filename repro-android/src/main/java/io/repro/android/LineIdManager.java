/*
 * Checks that a LINE user ID and a LINE channel ID are both non-null and non-empty, and if so
 * records an internal link or unlink event through the stage tracker. Invalid input is only logged
 * and then dropped, so the caller never sees an error.
 */
package io.repro.android;

import io.repro.android.actor.Stage;
import io.repro.android.actor.util.UserAnnotation;

public class LineIdManager {

    public static void linkLineID(String lineUserId, String lineChannelId) {
        if (lineUserId == null || lineUserId.isEmpty()) {
            Log.d("linkLineID: LINE user ID cannot be null or empty");
            return;
        }

        if (lineChannelId == null || lineChannelId.isEmpty()) {
            Log.d("linkLineID: LINE channel ID cannot be null or empty");
            return;
        }

        String currentUserId = UserAnnotation.getCurrentUserAnnotationWithLoadingFromUserProfile(Utils.getApplication());
        // Linking also needs a user ID that is already set, which is read from the user profile
        // here. Unlinking skips this check and can be tracked without one.
        if (currentUserId.isEmpty()) {
            Log.w("linkLineID: Unable to link LINE ID because the User ID has not been set. Please call Repro.setUserID() before using Repro.linkLineUserId().");
            return;
        }

        Stage.stage().tracker().trackInternalEventLinkLineId(lineUserId, lineChannelId);
    }

    public static void unlinkLineID(String lineUserId, String lineChannelId) {
        if (lineUserId == null || lineUserId.isEmpty()) {
            Log.d("unlinkLineID: LINE user ID cannot be null or empty");
            return;
        }

        if (lineChannelId == null || lineChannelId.isEmpty()) {
            Log.d("unlinkLineID: LINE channel ID cannot be null or empty");
            return;
        }

        Stage.stage().tracker().trackInternalEventUnlinkLineId(lineUserId, lineChannelId);
    }
}
