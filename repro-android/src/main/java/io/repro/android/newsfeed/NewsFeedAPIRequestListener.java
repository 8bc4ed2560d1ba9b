package io.repro.android.newsfeed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Builds and sends the HTTP connections of {@link NewsFeedAPIRequest}.
 */
public interface NewsFeedAPIRequestListener {

    HttpURLConnection buildConnection(URL url, String method) throws IOException;

    /**
     * @return the response body.
     */
    String sendRequest(HttpURLConnection connection) throws IOException;
}
