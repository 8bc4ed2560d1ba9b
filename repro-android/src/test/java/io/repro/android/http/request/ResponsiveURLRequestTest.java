/*
 * Runs ResponsiveURLRequest against a local HTTP server built fresh for each test with two paths.
 * /missing answers 404 with a body at once; /slow answers 200 with no body after three seconds.
 * The second argument of performRequestWithTimeout is an overall limit in milliseconds, separate
 * from the request's 5-second connect and read timeouts.
 */
package io.repro.android.http.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import io.repro.android.http.response.Response;

/** The outcomes the fetchers tell apart: a non-2xx answer, an overall timeout, a cancel. */
@RunWith(RobolectricTestRunner.class)
public class ResponsiveURLRequestTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/missing", exchange -> {
            byte[] body = "no such message".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Request get(String path) {
        return new Request.Builder(Request.HttpMethod.GET, base + path)
                .setConnectionTimeout(5000).setReadTimeout(5000).build();
    }

    @Test
    public void aNon2xxAnswerIsReturnedWithItsBody() throws Exception {
        // A 404 comes back as a Response with status and body rather than as an exception.
        Response response = new ResponsiveURLRequest().performRequestWithTimeout(get("/missing"), 5000, false);
        assertEquals(404, response.getStatus());
        assertEquals("no such message", new String(response.getResponseBody(), StandardCharsets.UTF_8));
    }

    @Test
    public void theOverallTimeoutEndsASlowExchange() throws Exception {
        long start = System.currentTimeMillis();
        try {
            // 300 ms is far below both the server's 3-second delay and the 5-second read timeout,
            // so only the overall limit can end the call.
            new ResponsiveURLRequest().performRequestWithTimeout(get("/slow"), 300, false);
            fail("expected a timeout");
        } catch (ResponsiveURLRequest.TimeoutException expected) {
            // Finishing under 2.5 s shows the overall limit cut the wait, rather than the server
            // answering at 3 s.
            assertTrue(System.currentTimeMillis() - start < 2500);
        }
    }

    @Test
    public void aCancelledRequestGivesNullAndStaysCancelled() throws Exception {
        final ResponsiveURLRequest request = new ResponsiveURLRequest();
        // cancel is called from another thread 300 ms into the 3-second wait on /slow.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            request.cancel();
        }).start();
        // A cancelled exchange yields null instead of throwing.
        assertNull(request.performRequestWithTimeout(get("/slow"), 5000, false));
        // The same instance stays cancelled, so even the immediate /missing answer gives null.
        assertNull(request.performRequestWithTimeout(get("/missing"), 5000, false));
    }
}
