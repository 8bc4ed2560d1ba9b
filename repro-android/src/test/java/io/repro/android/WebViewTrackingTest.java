package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import io.repro.android.user.UserProfileGender;
import io.repro.stubs.BackendStandIn;

/** repro:// URLs met by a tracked WebView or handed to the JavaScript handler are tracked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class WebViewTrackingTest {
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
    public void reproUrlsAreTrackedAndOthersPassThrough() throws Exception {
        ActivityController<Activity> activity = Backend.startActivity(Activity.class);
        final List<String> seenByApp = new ArrayList<>();
        WebView webView = new WebView(activity.get());
        // The app's client records every URL it is asked about, showing which ones the wrapping
        // client passes through.
        Repro.startWebViewTracking(webView, new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                seenByApp.add(url);
                return false;
            }
        });
        // The engine asks the view's client before each navigation.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, reproUrl("track",
                "{\"name\":\"web_event\",\"properties\":{\"article\":\"A1\",\"n\":2}}")));
        assertTrue(client.shouldOverrideUrlLoading(webView, reproUrl("setUserProfile/custom/string",
                "{\"key\":\"plan\",\"value\":\"gold\"}")));
        // An ordinary URL is not consumed: the app client's false comes back, and it is the one
        // URL seenByApp ends up with.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/page"));
        assertEquals(1, seenByApp.size());

        // The JavaScript handler takes the same URL form without any WebView involved.
        assertTrue(Repro._webviewJavaScriptOpenUrlHandler(reproUrl("track", "{\"name\":\"js_event\"}")));
        assertTrue(Repro._webviewJavaScriptOpenUrlHandler(reproUrl("setUserProfile/standard/Age", "{\"value\":41}")));
        // A standard profile delete needs no data.
        Repro.setUserGender(UserProfileGender.FEMALE);
        assertTrue(Repro._webviewJavaScriptOpenUrlHandler("repro://deleteUserProfile/standard/Gender"));
        assertFalse(Repro._webviewJavaScriptOpenUrlHandler("https://example.com/repro://track"));

        activity.pause().stop();
        Backend.await("session end", () -> !backend.getEventsNamed("___repro___move_to_background").isEmpty());

        JSONObject web = backend.getEventsNamed("web_event").get(0).getJSONObject("properties");
        assertEquals("A1", web.getString("article"));
        assertEquals(2, web.getInt("n"));
        assertEquals(1, backend.getEventsNamed("js_event").size());
        // No user ID was set, so the profile is keyed by "device:" plus the device ID.
        JSONObject profile = backend.getUserProfile("device:" + Repro.getDeviceID());
        assertEquals("gold", profile.getJSONObject("plan").getString("value"));
        assertEquals(41, profile.getJSONObject("___repro___age").getInt("value"));
        // The gender set natively is gone after the URL-driven delete.
        assertFalse(profile.has("___repro___gender"));
    }

    private static String reproUrl(String method, String json) {
        // Uri.encode escapes the JSON's braces, quotes and colons so the whole object fits in one
        // query parameter.
        return "repro://" + method + "?data=" + Uri.encode(json);
    }
}
