/*
 * Identifies one session by a random UUID, its start time and a first-launch flag, all fixed at
 * construction. equals and hashCode use only the UUID, so the start time and flag play no part in
 * comparing tokens.
 */
package io.repro.android.actor.util;

import java.util.Date;
import java.util.UUID;

public class SessionToken {

    private UUID sessionId;

    private Date startedAt;

    private boolean firstLaunch;

    public SessionToken(boolean veryFirstLaunch) {
        sessionId = UUID.randomUUID();
        startedAt = new Date();
        firstLaunch = veryFirstLaunch;
    }

    public UUID sessionId() {
        return sessionId;
    }

    /**
     * Returns the stored Date itself, so a caller that changes it also changes this token's start
     * time.
     */
    public Date startedAt() {
        return startedAt;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    @Override
    public String toString() {
        return String.format("Session: '%s', started at: %s", sessionId.toString(), startedAt.toString());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof SessionToken)) {
            return false;
        }
        // Compares only the UUID, which keeps equals consistent with hashCode.
        return sessionId.equals(((SessionToken)obj).sessionId());
    }

    @Override
    public int hashCode() {
        return sessionId.hashCode();
    }
}
