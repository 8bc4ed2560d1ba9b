/*
 * A JSON POST request whose body is one InputStream, built from a string, a JSONObject or a stream
 * the caller already opened. All three constructors pass through the string constructor, which
 * sets the URL, the POST method and the JSON Content-Type and Accept headers.
 */
package io.repro.android.actor.util;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class HttpNetworkRequestJsonPost extends HttpNetworkRequest {

    /**
     * Repeated getRequestBody calls return this same stream object, so once it has been read, its
     * position stays at the end.
     */
    InputStream openInputStream;

    public HttpNetworkRequestJsonPost(Uri requestUrl, String postJsonString) {
        this.requestUrl = requestUrl;
        this.requestMethod = Method.POST;
        this.openInputStream =
                new ByteArrayInputStream(postJsonString.getBytes(StandardCharsets.UTF_8));
        appendHeaderPair("Content-Type", "application/json");
        appendHeaderPair("Accept", "application/json");
    }

    /**
     * Delegates with an empty string only to get the URL, method and headers, then replaces that
     * empty body stream with the caller's stream.
     */
    public HttpNetworkRequestJsonPost(Uri requestUrl, InputStream openInputStream) {
        this(requestUrl, "");
        this.openInputStream = openInputStream;
    }

    /**
     * The body is the compact text from JSONObject.toString, encoded as UTF-8 by the string
     * constructor.
     */
    public HttpNetworkRequestJsonPost(Uri requestUrl, JSONObject postJsonObject) {
        this(requestUrl, postJsonObject.toString());
    }

    @Override
    public boolean hasRequestBody() {
        return true;
    }

    @Override
    public InputStream getRequestBody() {
        return openInputStream;
    }
}
