/*
 * Supplies the network side of NewsFeedAPIRequest. buildConnection opens an HttpURLConnection,
 * through Environment.proxy when one is set, and applies timeouts, the HTTP method and the API
 * token header. sendRequest then connects and reads the whole body into a string.
 */
package io.repro.android.newsfeed;

import io.repro.android.Environment;
import io.repro.android.Utils;
import io.repro.android.actor.util.VolatileStorage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NewsFeedAPIRequestTask implements NewsFeedAPIRequestListener {
    /**
     * Timeouts are in milliseconds: one second to connect and twenty seconds to read.
     */
    private static final int CONNECT_TIMEOUT = 1000;
    private static final int READ_TIMEOUT = 20000;

    @Override
    public HttpURLConnection buildConnection(URL url, String method) throws IOException {

        HttpURLConnection connection;
        if (Environment.proxy == null) {
            connection = (HttpURLConnection) url.openConnection();
        } else {
            connection = (HttpURLConnection) url.openConnection(Environment.proxy);
        }
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Repro-Token", VolatileStorage.getReproApiToken());
        return connection;
    }

    @Override
    public String sendRequest(HttpURLConnection connection) throws IOException {
        connection.connect();
        // getInputStream throws IOException for error statuses such as 404, which is what lets
        // NewsFeedAPIRequest turn that status into an empty list; the stream is closed in finally
        // even if reading fails.
        InputStream stream = connection.getInputStream();
        try {
            return Utils.readString(stream);
        } finally {
            stream.close();
        }
    }
}
