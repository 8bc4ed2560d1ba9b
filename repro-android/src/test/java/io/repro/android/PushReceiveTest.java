/*
 * Two tests of push handling. The first sends a push as a broadcast to ReproReceiver and checks
 * the notification's tag, channel, text and picture, which is downloaded once from the backend. It
 * then calls onReceive directly to show that a repeated message id and a payload without the body
 * key post nothing. The second checks the public helpers: Bundle and Map payloads get the same
 * answers, share one store of received ids, and only the 100 most recent ids are kept.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import io.repro.stubs.BackendStandIn;

/** Job 7: a push delivered to ReproReceiver is shown once; the payload rules of the public API. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PushReceiveTest {
    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void pushIsShownOnTheConfiguredChannelWithItsPictureAndARepeatIsDropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // The app's meta-data is replaced with a fresh bundle, so the SDK reads exactly the keys
        // put below.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        metaData.putString("io.repro.android.PushNotification.ChannelId", "news");
        // The channel name is given as a string resource id; the assertion on the channel shows it
        // is resolved to its text, "OK".
        metaData.putInt("io.repro.android.PushNotification.ChannelName", android.R.string.ok);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        // Sent to the receiver the SDK's manifest declares, as the OS delivers it.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, ReproReceiver.class)
                .putExtra("repro", "msg-1").putExtra("rpr_title", "Sale").putExtra("rpr_body", "50% off today")
                .putExtra("rpr_picture", new JSONObject().put("type", "png")
                        .put("url", backend.getBaseUrl() + "/images/banner.png").toString());
        // The picture is downloaded before the notification is posted, so the test polls for it
        // instead of checking right away.
        app.sendBroadcast(push);
        Backend.await("notification", () -> notifications.size() == 1);

        Notification n = notifications.getAllNotifications().get(0);
        // The tag is "repro-" followed by the message id.
        assertEquals("repro-msg-1", manager.getActiveNotifications()[0].getTag());
        assertEquals("news", n.getChannelId());
        assertEquals("OK", manager.getNotificationChannel("news").getName().toString());
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off today", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class));
        // Exactly one image request: the picture was fetched once.
        assertEquals(1, backend.getRequests("image").size());

        // A second delivery of a message id is dropped (no picture: it would post synchronously).
        Intent plain = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("repro", "msg-2").putExtra("rpr_body", "hello");
        // Two deliveries of msg-2 raise the count from 1 to 2, not 3, so the second is dropped.
        new ReproReceiver().onReceive(app, plain);
        new ReproReceiver().onReceive(app, plain);
        assertEquals(2, notifications.size());
        // A payload without the body key is not this SDK's push.
        new ReproReceiver().onReceive(app, new Intent().putExtra("repro", "msg-3").putExtra("title", "x"));
        // The count stays at 2 because the payload has "title" but no rpr_body.
        assertEquals(2, notifications.size());
    }

    @Test
    public void payloadRulesAgreeForBundleAndMap() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        bundle.putString("repro", "id-1");
        bundle.putString("rpr_body", "hi");
        Map<String, String> map = new HashMap<>();
        map.put("repro", "id-1");
        map.put("rpr_body", "hi");
        Bundle foreign = new Bundle();
        foreign.putString("body", "hi");

        // true means the app handles it: the SDK's own pushes carry the body key.
        assertFalse(Repro.applicationShouldHandlePushNotification(context, bundle));
        // A Map gives the same answer as a Bundle with the same keys.
        assertFalse(Repro.applicationShouldHandlePushNotification(context, map));
        assertTrue(Repro.applicationShouldHandlePushNotification(context, foreign));
        assertTrue(Repro.applicationShouldHandlePushNotification(context, Map.of("body", "hi")));

        // Bundle and Map share one store of received ids.
        assertFalse(Repro.isAlreadyReceivedPushNotification(context, map));
        Repro.markPushNotificationReceived(context, bundle);
        assertTrue(Repro.isAlreadyReceivedPushNotification(context, map));
        // An id marked through a Map is found through a Bundle.
        Repro.markPushNotificationReceived(context, Map.of("repro", "id-2"));
        Bundle second = new Bundle();
        second.putString("repro", "id-2");
        assertTrue(Repro.isAlreadyReceivedPushNotification(context, second));
        // Without an id nothing is recorded, so such a push is always shown.
        Repro.markPushNotificationReceived(context, foreign);
        // foreign has no "repro" key, so nothing was marked and it still reads as new.
        assertFalse(Repro.isAlreadyReceivedPushNotification(context, foreign));

        // Only the 100 most recent ids are kept.
        for (int i = 0; i < 99; i++) {
            Repro.markPushNotificationReceived(context, Map.of("repro", "more-" + i));
        }
        assertFalse(Repro.isAlreadyReceivedPushNotification(context, map));
        // id-2 was the second stored, so it survives the drop.
        assertTrue(Repro.isAlreadyReceivedPushNotification(context, second));
    }
}
