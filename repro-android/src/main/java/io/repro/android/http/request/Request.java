/*
 * Describes one HTTP exchange for ResponsiveURLRequest, which reads it through the package-private
 * getters. A Builder fixes the method and URL in its constructor. Its setters chain in any order,
 * later calls overwrite earlier values, and build snapshots the result. Both bodies may be set,
 * and the caller of getBody chooses which one is sent.
 */
package io.repro.android.http.request;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * An immutable HTTP request, performed by {@link ResponsiveURLRequest}. The URL may carry a query.
 */
public class Request {

    public enum HttpMethod {
        /**
         * ResponsiveURLRequest sends a zero-length body for a PUT that has none; GET and POST
         * without a body send none.
         */
        GET, POST, PUT
    }

    private final HttpMethod mMethod;
    private final String mUrl;
    private final Map<String, String> mRequestProperties;
    private final byte[] mRequestBody;
    private final byte[] mBinaryRequestBody;
    private final int mConnectionTimeout;
    private final int mReadTimeout;

    private Request(Builder builder) {
        mMethod = builder.mMethod;
        mUrl = builder.mUrl;
        // Copied so later Builder calls cannot change a built Request; the body arrays are shared,
        // not copied.
        mRequestProperties = new HashMap<>(builder.mRequestProperties);
        mRequestBody = builder.mRequestBody;
        mBinaryRequestBody = builder.mBinaryRequestBody;
        mConnectionTimeout = builder.mConnectionTimeout;
        mReadTimeout = builder.mReadTimeout;
    }

    HttpMethod getMethod() {
        return mMethod;
    }

    String getUrl() {
        return mUrl;
    }

    /**
     * Headers and request properties together; both are set as request properties.
     */
    Map<String, String> getRequestProperties() {
        return mRequestProperties;
    }

    /**
     * The body to send, or null. binary picks the byte[] body over the UTF-8 encoded string one.
     */
    byte[] getBody(boolean binary) {
        // With binary true and only a string body set this returns null, and no body is sent
        // except for a PUT.
        return binary ? mBinaryRequestBody : mRequestBody;
    }

    int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    int getReadTimeout() {
        return mReadTimeout;
    }

    public static final class Builder {
        private final HttpMethod mMethod;
        private final String mUrl;
        private final Map<String, String> mRequestProperties = new HashMap<>();
        private byte[] mRequestBody;
        private byte[] mBinaryRequestBody;
        /**
         * Unset timeouts stay 0, which HttpURLConnection treats as waiting without limit.
         */
        private int mConnectionTimeout;
        private int mReadTimeout;

        public Builder(HttpMethod method, String url) {
            mMethod = method;
            mUrl = url;
        }

        public Builder setHeaders(Map<String, String> headers) {
            // Headers and properties share one map, so a later key replaces an earlier one from
            // either setter; a null map throws NullPointerException.
            mRequestProperties.putAll(headers);
            return this;
        }

        public Builder setRequestProperties(Map<String, String> requestProperties) {
            mRequestProperties.putAll(requestProperties);
            return this;
        }

        public Builder setRequestBody(String requestBody) {
            // Encoded to UTF-8 at once; null clears the body.
            mRequestBody = requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
            return this;
        }

        public Builder setBinaryRequestBody(byte[] binaryRequestBody) {
            mBinaryRequestBody = binaryRequestBody;
            return this;
        }

        public Builder setConnectionTimeout(int connectionTimeout) {
            mConnectionTimeout = connectionTimeout;
            return this;
        }

        public Builder setReadTimeout(int readTimeout) {
            mReadTimeout = readTimeout;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
