/*
 * Describes an outgoing HTTP request as a method, a URL and a header map that subclasses fill in
 * from their constructors. By default it reports no body; a subclass overrides hasRequestBody and
 * getRequestBody together to supply one. isHttpUrl and validateIsHttpUrl let a caller reject
 * non-HTTP URLs before sending.
 */
package io.repro.android.actor.util;

import android.net.Uri;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class HttpNetworkRequest {

    public enum Method {
        GET,
        POST,
        PUT
    }

    protected Map<String, String> headers = new HashMap<>();
    protected Method requestMethod;
    protected Uri requestUrl;

    /**
     * HashMap.put replaces an existing key, so the last value given for a header wins.
     */
    public void appendHeaderPair(String key, String value) {
        headers.put(key, value);
    }

    public boolean hasRequestBody() {
        return false;
    }

    public Method getRequestMethod() {
        return requestMethod;
    }

    public Uri getRequestUrl() {
        return requestUrl;
    }

    public InputStream getRequestBody() {
        return null;
    }

    /**
     * Returns the live map, so a caller's changes alter this request's headers.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The scheme is compared case-insensitively, so "HTTPS" passes. A URI without a scheme, such
     * as a relative path, returns false. requestUrl must be set before this is called.
     */
    public boolean isHttpUrl() {
        String scheme = requestUrl.getScheme();
        if (scheme == null) {
            return false;
        }
        scheme = scheme.toLowerCase();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    public void validateIsHttpUrl() throws IllegalArgumentException {
        if (!isHttpUrl()) {
            throw new IllegalArgumentException("Only HTTP and HTTPS Uri objects can create a HTTPNetworkRequest");
        }
    }
}
