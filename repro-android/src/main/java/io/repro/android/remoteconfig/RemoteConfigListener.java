package io.repro.android.remoteconfig;

/**
 * The callback to receive the result of the remote config fetch.
 */
public interface RemoteConfigListener {
    // enums

    /**
     * The status of the remote config fetch.
     */
    public enum FetchStatus {
        /**
         * Fetching remote config succeeded.
         */
        SUCCESS,
        /**
         * Fetching remote config failed since the fetch timeout is reached.
         */
        TIMEOUT_REACHED,
        /**
         * Remote config was already fetched on the current application launch cycle.
         */
        ALREADY_FETCHED
    }

    /**
     * Will be called when the remote config fetch completes, its timeout expires,
     * or remote config was already fetched.
     */
    public void onCompletion(FetchStatus status);
}
