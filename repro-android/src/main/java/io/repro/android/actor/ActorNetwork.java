/*
 * Runs HTTP(S) requests for callers, with at most a delegate-given number in flight and the rest
 * queued, and settles each caller's promise with the response body or an error. request, the
 * completion methods and the watchdog map all run on the actor thread and share runningTasks,
 * pendingNetworkTasks and timeoutWatchdogTargets. The blocking I/O runs in a runnable handed to
 * exitActorQueue, which calls back through Stage.stage().network() to register a watchdog, report
 * success or failure, and unregister. Each completion frees a slot and starts the queue head.
 * debut must run first, since request reads the delegate it sets.
 */
package io.repro.android.actor;

import androidx.annotation.Nullable;

import io.repro.android.Environment;
import io.repro.android.L;
import io.repro.android.actor.util.HttpNetworkRequest;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.util.BinaryData;
import io.repro.android.util.SSLSocketFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Network orchestration actor, used for all network requests from Repro.
 *
 * This actor takes care of all HTTP(S) connectivity.
 *
 * Here, we implement
 * 1. a http-request timeout (actively enforced by a watchdog)
 * 2. a cap for max simultaneous connections
 * 3. a custom SSLSocketFactory for all HTTPS connections
 * 4. a queue (deque) for pending connections, managed by priority (high/default)
 *
 */
public class ActorNetwork extends AbstractActor implements ActorNetworkInterface {

    /**
     * Thrown by trafficHandler for any status outside 200..299. It keeps the numeric code so
     * callers can branch on it, and its message holds the code plus up to 512 bytes of the
     * server's error body.
     */
    public static class ReproHttpNetworkException extends IOException {
        int httpCode;

        public ReproHttpNetworkException(int httpCode, String message) {
            super(message);
            this.httpCode = httpCode;
        }

        public int getHttpCode() {
            return this.httpCode;
        }
    }

    // system state
    private ActorNetworkDelegateInterface delegate;

    // network state
    private LinkedList<PendingNetworkTask> pendingNetworkTasks;


    // mutable network state
    private int runningTasks; // only read/write on actor thread
    /**
     * Keyed by a random UUID made for each connection attempt. An entry exists only between
     * register and unregister, so the watchdog acts only on connections still running.
     */
    private Map<UUID, RunningNetworkTask> timeoutWatchdogTargets; // only read/write on actor thread

    /**
     * Defaults: 4 parallel connections and a 15000 ms connect and read timeout. The watchdog fires
     * 5000 ms after that timeout, so 20000 ms after registration.
     */
    static class ActorNetworkDefaultDelegate implements ActorNetworkDelegateInterface {
        public int maxSimultaneousNetworkConnections() {
            return 4;
        }

        public int timeoutForNetworkConnection() {
            // 15 seconds for all http(s) communication
            return 15000;
        }

        public long secondLevelWatchdogTimeoutAdditionToNormalTimeout() {
            return 5000;
        }
    }

    /**
     * Replaces the queue, the watchdog map and the counter, so anything queued or registered
     * before a repeat call is dropped.
     */
    @Override
    public void debut(final ActorNetworkDelegateInterface d) {
        this.delegate = d;

        this.pendingNetworkTasks = new LinkedList<PendingNetworkTask>();
        this.timeoutWatchdogTargets = new HashMap<UUID, RunningNetworkTask>();
        this.runningTasks = 0;
    }

    // ##########################################################################################
    // all NETWORK THINGS
    // ##########################################################################################

    /**
     * API entry point. will schedule a network request and call back on its outcome.
     *
     * @param request        - what to request
     * @param priority       - prio to schedule the request on when the work-pool is full
     * @param promiseoutdata - where to go through with the outcome of this request
     */
    public void request(final HttpNetworkRequest request, NetworkPriority priority, final Promise<BinaryData> promiseoutdata) {
        // Validation comes before the counter check, so a bad URL rejects at once and never takes
        // a slot or a queue place.
        try {
            request.validateIsHttpUrl();
        } catch (IllegalArgumentException ex) {
            promiseoutdata.rejectWithError(ex);
            return ;
        }

        // Example with the default cap of 4: with 3 running, the request starts and the count
        // becomes 4; a fifth waits. HIGH goes to the head and is polled next, so the most recent
        // HIGH request runs first; NORMAL goes to the tail in arrival order.
        if (this.runningTasks < delegate.maxSimultaneousNetworkConnections()) {
            this.startNetworkConnection(request, promiseoutdata);
        } else { // pull queue
            if (priority == NetworkPriority.HIGH) {
                pendingNetworkTasks.addFirst(new PendingNetworkTask(request, promiseoutdata));
            } else {
                pendingNetworkTasks.addLast(new PendingNetworkTask(request, promiseoutdata));
            }
        }
    }

    /**
     * The counter goes up here on the actor thread, before the work leaves the actor queue, so
     * concurrent request calls see the slot as taken.
     */
    private void startNetworkConnection(final HttpNetworkRequest request, final Promise<BinaryData> promiseoutdata) {
        final int timeout = delegate.timeoutForNetworkConnection();

        runningTasks += 1;

        exitActorQueue(new Runnable() {
            @Override
            public void run() {
                // A new identifier for each attempt keys the watchdog map, so a retried request
                // never collides with an earlier entry.
                final UUID networkRequestIdentifier = UUID.randomUUID();
                L.Trace("Connecting to: %s  (%s)", request.getRequestUrl(), networkRequestIdentifier);

                // Captures the worker thread running this runnable, so the watchdog can interrupt
                // exactly this connection.
                final RunningNetworkTask runningNetworkTask = new RunningNetworkTask(Thread.currentThread(), promiseoutdata);
                Stage.stage().network().registerSecurityTimeout(networkRequestIdentifier, runningNetworkTask, timeout);

                // Runs synchronously; unregistering only after it returns leaves the watchdog
                // armed for the whole connect, write and read.
                doNetworkConnection();

                Stage.stage().network().unregisterSecurityTimeout(networkRequestIdentifier, runningNetworkTask);
                L.Trace("Disconnected: %s  (%s)", request.getRequestUrl(), networkRequestIdentifier);
            }
            
            // Every Throwable, including the TimeoutException from an interrupted copy loop, goes
            // to networkResponseFailure. The connection is disconnected in finally on both paths.
            private void doNetworkConnection() {
                HttpURLConnection connection = null;

                try {
                    connection = createConnectionFromRequest(request, timeout);
                    final BinaryData res = trafficHandler(request, connection);

                    // Both outcome calls also recycle the pool slot, so exactly one of them must
                    // run per started connection to keep runningTasks balanced.
                    Stage.stage().network().networkResponseSuccess(promiseoutdata, res);
                } catch (final Throwable t) {
                    Stage.stage().network().networkResponseFailure(promiseoutdata, t);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

    }

    /**
     * Called from the worker thread before connecting. It stores the task and schedules a one-shot
     * callback on the stage timer.
     */
    public void registerSecurityTimeout(final UUID networkRequestIdentifier, RunningNetworkTask runningNetworkTask, long originalTimeout) {
        this.timeoutWatchdogTargets.put(networkRequestIdentifier, runningNetworkTask);

        Callback<Object> callback = makeCallback(new AbstractActor.CallbackHandler<Object>() {
            public void onExecute(CallbackIdentifier cbi, Object nullResult) {
                // Looks the entry up when the callback fires rather than using the captured task,
                // so a connection that already unregistered is skipped.
                final RunningNetworkTask runningNetworkTask = timeoutWatchdogTargets.get(networkRequestIdentifier);
                if (runningNetworkTask != null) {
                    runningNetworkTask.promise.rejectWithError(new TimeoutException("Network watchdog timeout reached (Network library timeout failed)"));
                    // Rejects first, then interrupts. The interrupt sets the flag that the copy
                    // loops in trafficHandler and streamToBinaryData check after each chunk.
                    runningNetworkTask.blockingActiveThread.interrupt();

                    // the map entry is removed by unregisterSecurityTimeout once the connection thread finishes
                }
            }
        });

        // Example with defaults: 15000 + 5000 = 20000 ms, leaving the connection's own timeouts
        // time to fire first.
        long watchdogTimeout = originalTimeout + delegate.secondLevelWatchdogTimeoutAdditionToNormalTimeout();
        Stage.stage().timer().timedCallAfterDelay(watchdogTimeout, callback);
    }

    /**
     * Removes by key only; a missing entry only triggers the warning.
     */
    public void unregisterSecurityTimeout(final UUID networkRequestIdentifier, RunningNetworkTask runningNetworkTask) {
        final RunningNetworkTask didRemove = this.timeoutWatchdogTargets.remove(networkRequestIdentifier);
        if (didRemove == null) {
            L.Warn("Did not find associated watchdog thread in network connection timeout map for: " + networkRequestIdentifier.toString());
        }
    }

    public void networkResponseSuccess(final Promise<BinaryData> promiseoutdata, final BinaryData response) {
        promiseoutdata.fulfill(response);

        cycleDownloadTasks();
    }

    /**
     * Rethrows so the catch clauses can sort by type. SocketTimeoutException must precede
     * IOException because it is a subclass. Every branch rejects the promise and differs only in
     * the label it passes.
     */
    public void networkResponseFailure(final Promise<BinaryData> promiseoutdata, final Throwable exception) {
        try {
            throw exception;
        }
        catch(SocketTimeoutException e) {
            L.Error("NET SocketTimeoutException", e);
            promiseoutdata.rejectWithError(e);
        }
        catch(TimeoutException e) {
            L.Error("NET TimeoutException", e);
            promiseoutdata.rejectWithError(e);
        }
        catch(IOException e) {
            L.Error("NET IOException", e);
            promiseoutdata.rejectWithError(e);
        }
        catch(IllegalStateException e) {
            L.Error("NET IllegalStateException", e);
            promiseoutdata.rejectWithError(e);
        }
        catch(ClassCastException e) {
            L.Error("NET ClassCastException", e);
            promiseoutdata.rejectWithError(e);
        }
        catch(Throwable t) {
            L.Error("NET ???Exception", t);
            promiseoutdata.rejectWithError(t);
        }

        // Runs after any branch, so a failure frees its slot just as a success does.
        cycleDownloadTasks();
    }

    /**
     * Decrements, then starts at most one queued task, which increments again. Example: 4 running,
     * one finishes, count 3, the queue head starts, count 4; with an empty queue the count stays
     * at 3.
     */
    private void cycleDownloadTasks() {
       runningTasks -= 1;

       // start another request to fill up the pool
       PendingNetworkTask next = pendingNetworkTasks.pollFirst();
       if (next != null) {
            startNetworkConnection(next.request, next.promise);
       }
    }

    public static BinaryData trafficHandler(HttpNetworkRequest request, HttpURLConnection connection) throws IOException, TimeoutException {
        // A body is written only when the request has one and doOutput is set;
        // createConnectionFromRequest sets doOutput from hasRequestBody, so the two normally
        // agree.
        if (request.hasRequestBody() && connection.getDoOutput()) {
            InputStream is = request.getRequestBody();
            try {
                OutputStream os = new BufferedOutputStream(connection.getOutputStream());

                byte[] buffer = new byte[8192];
                int bytesRead;
                // Copies in 8192-byte chunks and checks the interrupt flag after each read, so a
                // stalled read is noticed only once it returns.
                while((bytesRead = is.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {

                        L.Trace("Network thread got interrupted P1");
                        try {
                            is.close();
                        }
                        catch(IOException e) {
                            L.Error("IO-close exception after timeout watchdog interrupted network thread (InputSteam.close() p1)", e);
                        }

                        try {
                            os.close();
                        }
                        catch(IOException e) {
                            L.Error("IO-close exception after timeout watchdog interrupted network thread (OutputSteam.close())", e);
                        }

                        // Reaches doNetworkConnection's catch and becomes a rejection through
                        // networkResponseFailure.
                        throw new TimeoutException("Internal watchdog timeout will cancel network thread. (writing) (Network library timeout failed!)");
                    }

                    os.write(buffer, 0, bytesRead);
                }

                try {
                    is.close();
                }
                catch(IOException e) {
                    L.Error("IO-close exception after network write did complete (InputSteam.close() p2)", e);
                }

                os.close();
            } catch (IOException e) {
                try {
                    is.close();
                }
                catch(IOException closeException) {
                    L.Error("IO-close exception after network write failed (InputSteam.close() p3)", closeException);
                }
                throw e;
            }
        }

        // getResponseCode sends the request if it was not already sent and returns -1 when the
        // reply is not valid HTTP.
        final int httpCode = connection.getResponseCode();
        if (httpCode == -1) {
            throw new IOException("Received non HTTP response from http server. (no http code)");
        }

        // Example: 200 or 204 returns the body, which may be empty; 301 or 404 throws
        // ReproHttpNetworkException carrying that code.
        if (httpCode >= 200 && httpCode < 300) {
            // 2XX, the http code universe for "success"...
            // so read the stream and pass it back
            return streamToBinaryData(connection.getInputStream());
        } else {
            final String httpErrorMessage = "Received HTTP Error " + httpCode + " code. ";
            final String serverErrorMessage = saveStreamToStringIgnoringExceptions(connection.getErrorStream());
            throw new ReproHttpNetworkException(httpCode, httpErrorMessage + serverErrorMessage);
        }
    }

    /**
     * Never throws. It reads at most 512 bytes and loops because one read may return fewer.
     * Example: a 700-byte body yields its first 512 bytes; an empty body yields the 'failed to
     * provide' text; a null stream yields the 'no server side' text.
     */
    private static String saveStreamToStringIgnoringExceptions(@Nullable InputStream errorStream) {
        if (errorStream == null) {
            return "No server side error message";
        }

        byte[] bb = new byte[512];
        try {
            int writeLocation = 0;
            int r = 0;
            do {
                r = errorStream.read(bb, writeLocation, bb.length - writeLocation);
                if (r == -1) break;
                writeLocation += r;
            } while(writeLocation < bb.length);

            if (writeLocation == 0) {
                return "Server failed to provide an error message";
            } else {
                return new String(bb, 0, writeLocation, StandardCharsets.UTF_8);
            }

        } catch (IOException inner) {
            return "Failed to read server error stream";
        }
    }

    /**
     * Buffers the whole 2xx body in memory, with the same interrupt check after each 8192-byte
     * chunk as the write loop.
     */
    private static BinaryData streamToBinaryData(InputStream is) throws IOException, TimeoutException {
        if (is == null) throw new IOException("Received 2XX HTTP code but InputStream was null");

        ByteArrayOutputStream res = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;

        while ((length = is.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) {

                L.Trace("Network thread got interrupted P2");
                try {
                    is.close();
                }
                catch(IOException e) {
                    L.Error("IO-exception after timeout watchdog interrupted network thread (InputSteam.close() p2)", e);
                }

                throw new TimeoutException("Internal watchdog timeout will cancel network thread. (reading) (Network library timeout failed!)");
            }

            res.write(buffer, 0, length);
        }

        is.close();

        return new BinaryData(res);
    }

    /**
     * Uses Environment.proxy when it is set. The cast throws ClassCastException when the URL does
     * not open an HttpURLConnection, and the signature declares it.
     */
    private static HttpURLConnection createConnectionFromRequest(HttpNetworkRequest req, int timeout) throws IOException, ClassCastException {
        final URL url = new URL(req.getRequestUrl().toString());

        HttpURLConnection connection;
        if (Environment.proxy == null) {
            connection = (HttpURLConnection) url.openConnection();
        } else {
            connection = (HttpURLConnection) url.openConnection(Environment.proxy);
        }

        connection.setRequestMethod(req.getRequestMethod().toString());
        connection.setDoOutput(req.hasRequestBody());

        // set timeouts for the operation from the outside
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);

        for (Map.Entry<String, String> header : req.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }

        // Every HTTPS connection gets a fresh factory from SSLSocketFactory.create(); if that
        // returns null the request fails rather than using the default factory.
        if (connection instanceof HttpsURLConnection) {
            SSLSocketFactory socketFactory = SSLSocketFactory.create();
            if (socketFactory == null) throw new IOException("Failed to set custom SSLSocketFactory. Request URL was: " + url);
            ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
        }

        return connection;
    }

    /**
     * Matters only when the pool is full; it picks the head or the tail of the pending queue.
     */
    public enum NetworkPriority {
        NORMAL,
        HIGH,
    }

    /**
     * A queued request waiting for a free slot, together with the promise to settle once it runs.
     */
    private static class PendingNetworkTask {
        public HttpNetworkRequest request;
        public Promise<BinaryData> promise;

        public PendingNetworkTask(HttpNetworkRequest request, Promise<BinaryData> promiseoutdata) {
            this.request = request;
            this.promise = promiseoutdata;
        }
    }

    /**
     * Watchdog map value: the thread to interrupt and the promise to reject on timeout.
     */
    public static class RunningNetworkTask {
        public Thread blockingActiveThread;
        public Promise<BinaryData> promise;

        public RunningNetworkTask(Thread blockingActiveThread, Promise<BinaryData> promise) {
            this.blockingActiveThread = blockingActiveThread;
            this.promise = promise;
        }
    }

    /**
     * Values are read on each use: the cap on every request call and the timeouts on every
     * connection start, so a delegate may return different values over time.
     */
    public interface ActorNetworkDelegateInterface {
        public int maxSimultaneousNetworkConnections();

        public int timeoutForNetworkConnection();

        public long secondLevelWatchdogTimeoutAdditionToNormalTimeout();
    }
}
