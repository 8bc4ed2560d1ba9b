/*
 * Checks the news feed API against a local backend: first for a device with no entries, then after
 * newsfeeds.json is added, listing by limit, offset id and campaign type, refusing bad limits
 * before any request, and saving shown and read flags. Every SDK call goes through offMain, so all
 * of them run in order on one shared worker thread. The backend and its data path are static and
 * set once, and adding data part way through changes what every later request sees.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.repro.android.newsfeed.NewsFeedCampaignType;
import io.repro.android.newsfeed.NewsFeedEntry;
import io.repro.stubs.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class NewsFeedsTest {
    /**
     * One worker thread keeps the calls in order and off the test thread; stopBackend shuts it
     * down.
     */
    private static final ExecutorService APP_THREAD = Executors.newSingleThreadExecutor();
    private static Path data;
    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The path is kept so that newsfeeds.json can be added to the same data later in the test.
        data = Backend.dataWith("apps.json"); // no newsfeeds.json yet: this device has no entries
        backend = Backend.start(data);
        AndroidHttpConnections.install();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        APP_THREAD.shutdownNow();
    }

    /** The news feed calls block on network I/O, so the app makes them off the main thread. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        try {
            // get() blocks the test until the call has finished on the worker thread.
            return APP_THREAD.submit(call).get();
        } catch (ExecutionException e) {
            // Rethrows the call's own exception rather than the wrapper, so a test can catch
            // IllegalArgumentException directly.
            throw (Exception) e.getCause();
        }
    }

    /**
     * Keeps list order, so the assertions on the returned ids also check their order.
     */
    private static List<Long> ids(List<NewsFeedEntry> entries) {
        List<Long> ids = new ArrayList<>();
        for (NewsFeedEntry e : entries) {
            ids.add(e.id);
        }
        return ids;
    }

    @Test
    public void newsFeedsAreListedByLimitOffsetAndTypeAndMarkedShownOrRead() throws Exception {
        Backend.startActivity(Activity.class);

        // A device without entries: the backend answers 404, the app gets an empty list.
        assertTrue(offMain(() -> Repro.getNewsFeeds(10)).isEmpty());
        // The first recorded newsfeeds request shows the 404 status behind the empty list.
        assertEquals("404", backend.getRequests("newsfeeds").get(0).get("status"));

        Backend.addData(data, "newsfeeds.json");
        List<NewsFeedEntry> all = offMain(() -> Repro.getNewsFeeds(10, NewsFeedCampaignType.All));
        // The entries come back in descending id order.
        assertEquals(Arrays.asList(103L, 102L, 101L), ids(all)); // 104 is for another user
        // Index 2 is entry 101, the last in the list above.
        NewsFeedEntry welcome = all.get(2);
        assertEquals("Welcome", welcome.title);
        assertEquals(NewsFeedCampaignType.PushNotification, welcome.campaignType);
        assertEquals("https://example.com/welcome", welcome.linkUrlString);
        assertEquals(Repro.getDeviceID(), welcome.deviceID);
        assertEquals(1704099600000L, welcome.deliveredAt.getTime());
        assertFalse(welcome.shown || welcome.read);

        // Without a type argument only 101 is returned, so push notifications are the default
        // type.
        assertEquals(Arrays.asList(101L), ids(offMain(() -> Repro.getNewsFeeds(10)))); // push notifications
        assertEquals(Arrays.asList(103L, 102L), ids(offMain(() -> Repro.getNewsFeeds(2, NewsFeedCampaignType.All))));
        // An offset id returns only the entries listed after it; 101 is last, so the list is
        // empty.
        assertTrue(offMain(() -> Repro.getNewsFeeds(10, 101L)).isEmpty());
        // After 103 come 102 and 101, and the type filter keeps only 102.
        assertEquals(Arrays.asList(102L),
                ids(offMain(() -> Repro.getNewsFeeds(10, 103L, NewsFeedCampaignType.InAppMessage))));

        // The request count is taken first so the check after the loop can show that refused
        // limits sent nothing.
        int requests = backend.getRequests("newsfeeds").size();
        for (int limit : new int[] {0, 201}) {
            try {
                offMain(() -> Repro.getNewsFeeds(limit));
                // Reached only if the call returned instead of throwing.
                fail("limit " + limit + " was taken");
            } catch (IllegalArgumentException expected) {
                // refused before any request
            }
        }
        assertEquals(requests, backend.getRequests("newsfeeds").size());

        // The flags are changed on the local objects and sent by updateNewsFeeds; the fetch below
        // reads them back from the backend.
        welcome.shown = true;
        NewsFeedEntry sale = all.get(1);
        sale.shown = true;
        sale.read = true;
        // The lambda returns null only because offMain takes a Callable.
        offMain(() -> {
            Repro.updateNewsFeeds(Arrays.asList(welcome, sale));
            return null;
        });
        List<NewsFeedEntry> after = offMain(() -> Repro.getNewsFeeds(10, NewsFeedCampaignType.All));
        // Index 0 is 103, left untouched; 1 is 102, shown and read; 2 is 101, shown only.
        assertFalse(after.get(0).shown || after.get(0).read);
        assertTrue(after.get(1).shown && after.get(1).read);
        assertTrue(after.get(2).shown && !after.get(2).read);
    }
}
