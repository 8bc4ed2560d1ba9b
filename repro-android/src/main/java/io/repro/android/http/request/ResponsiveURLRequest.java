package io.repro.android.http.request;

import io.repro.android.Environment;
import io.repro.android.http.response.Response;
import io.repro.android.util.SSLSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Performs one request at a time, bounded by an overall timeout and cancellable from other
 * threads. One instance may serve sequential requests until it is cancelled.
 */
public class ResponsiveURLRequest {

    /**
     * Thrown when the overall timeout expires before the exchange completes.
     */
    public static class TimeoutException extends IOException {
        public TimeoutException(String message) {
            super(message);
        }
    }

    private final Object mLock = new Object();
    // guarded by mLock
    private boolean mIsCancelled = false;
    private HttpURLConnection mConnection;
    private Thread mExchangeThread;

    public ResponsiveURLRequest() {
    }

    /**
     * Runs the exchange on its own thread and waits at most overallTimeoutMillis for it. A non-2xx
     * status is returned as a Response.
     *
     * @param binaryBody sends the byte[] body of the request instead of the string one.
     * @return the response, or null when this request was cancelled or the waiting thread was
     *         interrupted. An interrupt is consumed, not passed on.
     */
    public Response performRequestWithTimeout(final Request request, long overallTimeoutMillis, final boolean binaryBody) throws IOException {
        if (isCancelled()) {
            return null;
        }

        final FutureTask<Response> exchange = new FutureTask<>(new Callable<Response>() {
            @Override
            public Response call() throws IOException {
                return performRequest(request, binaryBody);
            }
        });
        final Thread thread = new Thread(exchange, "io.repro.android.http.request.ResponsiveURLRequest");
        thread.setDaemon(true);
        synchronized (mLock) {
            mExchangeThread = thread;
        }
        thread.start();

        try {
            final Response response = exchange.get(overallTimeoutMillis, TimeUnit.MILLISECONDS);
            return isCancelled() ? null : response;
        } catch (java.util.concurrent.TimeoutException e) {
            synchronized (mLock) {
                mExchangeThread = null;
            }
            abort();
            if (isCancelled()) {
                return null;
            }
            throw new TimeoutException("Request timed out after " + overallTimeoutMillis + " ms");
        } catch (InterruptedException e) {
            // get() has cleared the interrupt flag; it is deliberately not set again.
            synchronized (mLock) {
                mExchangeThread = null;
            }
            abort();
            return null;
        } catch (ExecutionException e) {
            if (isCancelled()) {
                return null;
            }
            final Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            // e.g. a ClassCastException for a URL that is not http(s)
            throw new IOException(cause);
        } finally {
            synchronized (mLock) {
                mConnection = null;
                mExchangeThread = null;
            }
        }
    }

    /**
     * Aborts an exchange in flight. The request stays cancelled.
     */
    public void cancel() {
        synchronized (mLock) {
            mIsCancelled = true;
        }
        abort();
    }

    public boolean isCancelled() {
        synchronized (mLock) {
            return mIsCancelled;
        }
    }

    private void abort() {
        final HttpURLConnection connection;
        synchronized (mLock) {
            connection = mConnection;
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    private Response performRequest(Request request, boolean binaryBody) throws IOException {
        final URL url = new URL(request.getUrl());
        final HttpURLConnection connection;
        if (Environment.proxy == null) {
            connection = (HttpURLConnection) url.openConnection();
        } else {
            connection = (HttpURLConnection) url.openConnection(Environment.proxy);
        }
        synchronized (mLock) {
            if (mIsCancelled || Thread.currentThread() != mExchangeThread) {
                throw new IOException("Request cancelled");
            }
            mConnection = connection;
        }

        try {
            if (connection instanceof HttpsURLConnection) {
                SSLSocketFactory socketFactory = SSLSocketFactory.create();
                if (socketFactory == null) throw new IOException("Failed to set custom SSLSocketFactory. Request URL was: " + url);
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
            }

            connection.setRequestMethod(request.getMethod().toString());
            connection.setConnectTimeout(request.getConnectionTimeout());
            connection.setReadTimeout(request.getReadTimeout());
            for (Map.Entry<String, String> property : request.getRequestProperties().entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }

            byte[] body = request.getBody(binaryBody);
            // a PUT without a body still sends a zero-length one
            if (body == null && request.getMethod() == Request.HttpMethod.PUT) {
                body = new byte[0];
            }
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                try {
                    os.write(body);
                } finally {
                    os.close();
                }
            }

            final int status = connection.getResponseCode();
            // HttpURLConnection returns -1 when the reply is not valid HTTP.
            if (status == -1) {
                throw new IOException("Received non HTTP response from http server. (no http code)");
            }

            InputStream is;
            if (status >= 200 && status < 300) {
                is = connection.getInputStream();
            } else {
                is = connection.getErrorStream();
            }
            return new Response(status, readAll(is));
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) != -1) {
                res.write(buffer, 0, length);
            }
            return res.toByteArray();
        } finally {
            is.close();
        }
    }
}
