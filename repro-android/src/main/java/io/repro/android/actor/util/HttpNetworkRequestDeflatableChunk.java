/*
 * A POST request that sends a BinaryData payload with JSON Content-Type and Accept headers. It
 * adds a "Content-Encoding: deflate" header when the caller says the payload is deflated; it never
 * compresses the data itself.
 */
package io.repro.android.actor.util;

import android.net.Uri;

import io.repro.android.util.BinaryData;

import java.io.InputStream;

public class HttpNetworkRequestDeflatableChunk extends HttpNetworkRequest {

    BinaryData postData;
    /**
     * Only decides whether the deflate header is added, and is reported back through
     * getIsDeflated.
     */
    boolean isDeflated;

    public HttpNetworkRequestDeflatableChunk(Uri requestUrl, BinaryData postData,
                                             boolean isDeflated) {
        this.requestUrl = requestUrl;
        this.requestMethod = Method.POST;

        this.postData = postData;
        this.isDeflated = isDeflated;

        appendHeaderPair("Content-Type", "application/json");
        appendHeaderPair("Accept", "application/json");
        if (isDeflated) {
            appendHeaderPair("Content-Encoding", "deflate");
        }
    }

    @Override
    public boolean hasRequestBody() {
        return true;
    }

    /**
     * Returns whatever stream postData.asInputStream produces on each call, so reads depend on
     * BinaryData's behaviour.
     */
    @Override
    public InputStream getRequestBody() {
        return postData.asInputStream();
    }

    public BinaryData getPostData() {
        return postData;
    }

    public boolean getIsDeflated() {
        return isDeflated;
    }
}
