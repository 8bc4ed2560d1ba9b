package io.repro.android.util;

import android.os.Build;

import io.repro.android.Assert;
import io.repro.android.Environment;
import io.repro.android.Log;
import io.repro.android.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Class for performing HTTP access.
 */
public final class HTTPConnection {

    /**
     * Passed to onError when no HTTP status was received, such as a malformed URL, a failed
     * connection or an unreadable body.
     */
    static final int HTTP_NO_RESPONSE = -1;

    /**
     * Callbacks after HTTP processing. Either {@link #onSuccess(InputStream)} or
     * {@link #onError(int, InputStream, Throwable)} should be called at the end of HTTP processing.
     */
    public interface Callback {

        /**
         * Called on succeeded HTTP processing.
         * Callees should close the data stream.
         * @param data the data stream of the response.
         */
        void onSuccess(InputStream data);

        /**
         * Called on failed HTTP processing.
         * Callees should close the data stream and consume any available network resource.
         * @param data the data stream of the response. May be null.
         */
        void onError(int code, InputStream data, Throwable t);

    }

    /**
     * One shared worker thread, so requests run strictly in submission order and a slow request
     * delays every later one.
     */
    private static ExecutorService executor = Utils.newSingleThreadExecutor(HTTPConnection.class.getName());

    /**
     * Performs an HTTP GET processing from the specified URL.
     * @param url the URL from which data will be loaded.
     * @param callback callbacks after the processing.
     */
    public static void get(String url, Map<String, String> headers, final Callback callback) {
        // Connection setup runs on the caller's thread. A failure here calls onError synchronously
        // on that thread, before the method returns.
        final HttpURLConnection connection;
        try {
            connection = getConnection(url, "GET", headers, false);
        } catch (IOException e) {
            callback.onError(HTTP_NO_RESPONSE, null, e);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.v("HTTPConnection: establishing connection");
                // Nothing has been sent yet; reading the response code in handleResponse is what
                // opens the connection.
                handleResponse(connection, callback);
            }
        });
    }

    /**
     * Performs an HTTP POST processing from the specified URL.
     * @param url the URL from which data will be loaded.
     * @param body data for the body of the request.
     * @param callback callbacks after the processing.
     */
    public static void post(String url, Map<String, String> headers, final InputStream body, final Callback callback) {
        final HttpURLConnection connection;
        try {
            connection = getConnection(url, "POST", headers, true);
        } catch (IOException e) {
            callback.onError(HTTP_NO_RESPONSE, null, e);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.v("HTTPConnection: establishing connection");
                    // The body is read to its end but never closed here, so the caller keeps
                    // ownership of it. Closing os completes the request body before the response
                    // is read.
                    OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                    byte[] b = new byte[8192];
                    int r;
                    while((r = body.read(b)) != -1) {
                        os.write(b, 0, r);
                    }
                    os.close();
                    handleResponse(connection, callback);
                } catch (IOException | NullPointerException e) {
                    callback.onError(HTTP_NO_RESPONSE, null, e);
                }
            }
        });
    }

    /**
     * Performs an HTTP PUT processing from the specified URL.
     * @param url the URL from which data will be loaded.
     * @param file The file data of the request.
     * @param callback callbacks after loading.
     */
    public static void putFile(final String url, Map<String, String> headers, final File file,
            final Callback callback) {
        final HttpURLConnection connection;
        try {
            connection = getConnection(url, "PUT", headers, true);
        } catch (IOException e) {
            callback.onError(HTTP_NO_RESPONSE, null, e);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.v("HTTPConnection: establishing connection");
                    long length = file.length();
                    // Before KitKat only the int overload exists. A file longer than
                    // Integer.MAX_VALUE wraps to a negative length, and the resulting
                    // IllegalArgumentException goes to onError.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        connection.setFixedLengthStreamingMode(length);
                    } else {
                        connection.setFixedLengthStreamingMode((int)length);
                    }
                    connection.setRequestProperty("Content-Length", String.valueOf(length));
                    connection.setUseCaches(false);
                    OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                    try {
                        InputStream is = new FileInputStream(file);
                        try {
                            byte[] buf = new byte[8192];
                            int readBytes;
                            while ((readBytes = is.read(buf)) != -1) {
                                os.write(buf, 0, readBytes);
                            }
                        } finally {
                            is.close();
                        }
                    } finally {
                        os.close();
                    }
                    handleResponse(connection, callback);
                } catch (IOException | IllegalStateException | IllegalArgumentException e) {
                    callback.onError(HTTP_NO_RESPONSE, null, e);
                }
            } // run
        });
    }

    /**
     * Performs an HTTP POST processing with a JSON object.
     * @param url the URL from which data will be loaded.
     * @param json The JSON object to write on the request.
     * @param callback callbacks after loading.
     */
    public static void postJSONObject(String url, Map<String, String> headers, final JSONObject json, final Callback callback) {
        final HttpURLConnection connection;
        try {
            connection = getConnection(url, "POST", headers, true);
            // Set after the caller's headers, so it overrides any Content-Type passed in headers.
            connection.setRequestProperty("Content-Type", "application/json");
        } catch (IOException e) {
            callback.onError(HTTP_NO_RESPONSE, null, e);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.v("HTTPConnection: establishing connection");
                    // No charset is given, so the platform default is used, which is UTF-8 on
                    // Android.
                    OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                    try {
                        writer.write(json.toString());
                        writer.flush();
                    } finally {
                        writer.close();
                    }
                    handleResponse(connection, callback);
                } catch (IOException | NullPointerException e) {
                    callback.onError(HTTP_NO_RESPONSE, null, e);
                }
            } // run
        });

    }

    /**
     * Only status 200 counts as success. Any other code, including 201 or 204, goes to onError
     * together with the error stream, which may be null.
     */
    private static void handleResponse(HttpURLConnection connection, Callback callback) {
        try {
            switch (connection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    callback.onSuccess(connection.getInputStream());
                    break;
                default:
                    callback.onError(connection.getResponseCode(), connection.getErrorStream(), null);
                    break;
            }
        } catch (IOException e) {
            callback.onError(HTTP_NO_RESPONSE, null, e);
        }
    }

    /**
     * Only configures the connection and sends nothing, which is why callers can run it on their
     * own thread before queueing the work.
     */
    private static HttpURLConnection getConnection(String url, String requestMethod, Map<String, String> headers, boolean doOutput)
            throws IOException {
        URL urlObj = new URL(url);
        HttpURLConnection connection;
        // When Environment.proxy is set, every request goes through it.
        if (Environment.proxy == null) {
            connection = (HttpURLConnection)urlObj.openConnection();
        } else {
            connection = (HttpURLConnection)urlObj.openConnection(Environment.proxy);
        }
        connection.setRequestMethod(requestMethod);
        connection.setDoOutput(doOutput);

        // Headers may be null. A repeated key replaces the earlier value, because
        // setRequestProperty overwrites it.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        // Every HTTPS connection gets the factory that strips SSLv2 and SSLv3. If that factory
        // cannot be built, the connection's existing factory is left unchanged.
        if (connection instanceof HttpsURLConnection) {
            SSLSocketFactory factory = SSLSocketFactory.create();
            if (factory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
            } else {
                Assert.assertFailed("Failed to set own SSLSocketFactory");
            }
        }

        return connection;
    }

}
