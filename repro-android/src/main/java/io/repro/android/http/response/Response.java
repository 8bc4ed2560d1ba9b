package io.repro.android.http.response;

/**
 * The status and body of an HTTP response, whatever the status.
 */
public class Response {

    private final int mStatus;
    private final byte[] mResponseBody;

    /**
     * An empty body is kept as null.
     */
    public Response(int status, byte[] responseBody) {
        mStatus = status;
        mResponseBody = (responseBody == null || responseBody.length == 0) ? null : responseBody;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * @return the body, or null when it was absent or empty.
     */
    public byte[] getResponseBody() {
        return mResponseBody;
    }
}
