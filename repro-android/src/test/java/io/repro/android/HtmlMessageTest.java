package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

import io.repro.android.message.HtmlMessageFragment;
import io.repro.stubs.BackendStandIn;

/** Job 9: an HTML campaign: markup from the stand-in, the SDK's script in the page, its CTA through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class HtmlMessageTest {
    /**
     * Started before the test and stopped after it; the test reads its recorded requests and
     * events.
     */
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
    public void htmlMessageLoadsServedMarkupWithTheBridgeAndItsCtaOpensAndRecords() throws Exception {
        Activity activity = Backend.startActivity(Activity.class).get();
        // Waits for the campaign download so the event tracked below has campaigns to match.
        Backend.awaitCampaigns(backend);

        // The single property source=home is what the page must later embed as the triggered
        // event's properties.
        Repro.track("show_html", Collections.<String, Object>singletonMap("source", "home"));
        Backend.await("HTML message", () -> Backend.shownDialog(activity, HtmlMessageFragment.class) != null);
        Dialog dialog = Backend.shownDialog(activity, HtmlMessageFragment.class);
        WebView webView = dialog.findViewById(Backend.id("io_repro_android_message_html_webview"));
        // getLastLoadDataWithBaseURL stays null until the WebView is given its data, so this polls
        // for the page itself, not just the dialog.
        Backend.await("page loaded", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);

        // The first markup request must name the campaign html-1 and carry the SDK's token.
        Map<String, String> request = backend.getRequests("markup").get(0);
        assertEquals("html-1", request.get("encoded_id"));
        assertEquals(Backend.TOKEN, request.get("token"));
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h1>Welcome</h1>") && page.contains("An HTML message rendered by the stand-in backend"));
        // The SDK's bridge script sits inside the page's script element, with the trigger's properties.
        int bridge = page.indexOf("var Repro = {");
        // The check works on indexes: the bridge must start after the opening script tag and
        // before the closing one, and a missing bridge gives -1, which fails the first comparison.
        assertTrue(page, bridge > page.indexOf("<script>") && bridge < page.indexOf("</script>"));
        assertTrue(page, page.contains("Repro.triggeredEventProperties = {\"source\":\"home\"};"));
        Object values = shadowOf(webView).getJavascriptInterface("__repro_native_interface");
        // getValues returns a JSON string; its device-info object must report the SDK's device ID
        // under idfv.
        JSONObject json = new JSONObject(((JavaScriptIntegrator.InAppJavaScriptInterface) values).getValues());
        assertEquals(Repro.getDeviceID(), json.getJSONObject("__repro_device_info").getString("idfv"));

        // The page's Repro.clickCta({ctaNumber: 1}) opens the panel's primary URL and closes the message.
        assertTrue(Backend.navigate(webView, "repro://clickCta?data=" + Uri.encode("{\"ctaNumber\":1}")));
        // getNextStartedActivity removes the intent it returns, so it is read once, right after
        // the navigation.
        assertEquals("https://example.com/welcome", shadowOf(activity).getNextStartedActivity().getDataString());
        // Closing is detected by the fragment's tag, its canonical class name, no longer being
        // found.
        Backend.await("HTML message closed", () -> activity.getFragmentManager()
                .findFragmentByTag(HtmlMessageFragment.class.getCanonicalName()) == null);
        // Presentation is recorded with the campaign's metadata from the markup answer.
        Backend.await("presented event", () -> !backend.getEventsNamed("___repro___show_in_app_message").isEmpty());
        JSONObject presented = backend.getEventsNamed("___repro___show_in_app_message").get(0);
        assertEquals("HTML welcome", presented.getJSONObject("properties").getString("campaign_name"));
    }
}
