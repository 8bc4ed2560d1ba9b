package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.Collections;
import java.util.Map;

import io.repro.android.message.HtmlMessageFragment;
import io.repro.stubs.BackendStandIn;

/** Job 10: an HTML campaign with SilverEgg recommendations fetched over TLS and a product CTA forwarded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which Conscrypt's EC parameters break under Robolectric
public class SilverEggRecommendationTest {
    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
        // Makes this JVM trust the backend's TLS certificate so the HTTPS recommend request can
        // complete.
        backend.getTls().trustInThisJvm();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void recommendationsReachThePageAndAProductCtaIsForwarded() throws Exception {
        // The cookie is sent both as the recommend request's cookie and as the forwarder's
        // service_user_id. The key names the event property, product_id, whose value becomes the
        // trigger's product (prod=item-2).
        Repro.setSilverEggCookie("se-cookie-1");
        Repro.setSilverEggProdKey("product_id");
        Activity activity = Backend.startActivity(Activity.class).get();
        // Waits for the campaign list so the trigger event tracked below has a campaign to match.
        Backend.awaitCampaigns(backend);

        Repro.track("show_recommendations", Collections.<String, Object>singletonMap("product_id", "item-2"));
        // The message appears asynchronously, so the dialog is polled for before its WebView is
        // looked up.
        Backend.await("recommendations message", () -> Backend.shownDialog(activity, HtmlMessageFragment.class) != null);
        WebView webView = Backend.shownDialog(activity, HtmlMessageFragment.class)
                .findViewById(Backend.id("io_repro_android_message_html_webview"));
        // The page is loaded through loadDataWithBaseURL; a non-null last call means the generated
        // page is in the view.
        Backend.await("page loaded", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);

        // The recommend API was asked over TLS with the configuration's merchant, the cookie, the
        // panel's spec and count, and the trigger's product.
        Map<String, String> asked = backend.getRequests("recommend").get(0);
        assertEquals("example-merchant", asked.get("merch"));
        assertEquals("se-cookie-1", asked.get("cookie"));
        assertEquals("spec-top", asked.get("spec"));
        assertEquals("3", asked.get("num"));
        assertEquals("item-2", asked.get("prod"));

        // The page gets them in its placeholder function and through the native interface.
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // The placeholder that returns null must be replaced by a function returning the
        // recommendation JSON, which starts with the merchant from the configuration.
        assertFalse(page, page.contains("getSilverEggRecommendations() { return null; }"));
        assertTrue(page, page.contains("function getSilverEggRecommendations() { return {\"merch\":\"example-merchant\""));
        // The object registered under __repro_native_interface gives the same data as a JSON
        // string from getValues().
        Object bridge = shadowOf(webView).getJavascriptInterface("__repro_native_interface");
        JSONObject recommendations = new JSONObject(((JavaScriptIntegrator.InAppJavaScriptInterface) bridge).getValues())
                .getJSONObject("__silver_egg_recommendations");
        JSONArray items = recommendations.getJSONArray("items");
        // Index 1 holding item-3 shows item-2 was skipped between item-1 and item-3 while the
        // count of 3 was still met.
        assertEquals(3, items.length()); // without the trigger's product
        assertEquals("item-1", items.getJSONObject(0).getString("id"));
        assertEquals("item-3", items.getJSONObject(1).getString("id"));

        // A click on a product: the forwarder hears of the product, the request and the user.
        String cref = recommendations.getString("cref");
        // The CTA payload names the clicked product and echoes the cref returned with the
        // recommendations; the forwarder reports that cref as the request id.
        String data = new JSONObject().put("silverEggProd", "item-3").put("silverEggCref", cref).toString();
        assertTrue(Backend.navigate(webView, "repro://clickCta?data=" + Uri.encode(data)));
        // The forwarder is called asynchronously after the click, so its request is awaited.
        Backend.await("forwarder request", () -> !backend.getRequests("forwarder").isEmpty());
        Map<String, String> forwarded = backend.getRequests("forwarder").get(0);
        assertEquals("200", forwarded.get("status"));
        assertEquals("html-silver-egg-1", forwarded.get("encoded_id"));
        assertEquals("silver_egg_v2", forwarded.get("service_name"));
        assertEquals("se-cookie-1", forwarded.get("service_user_id"));
        // Product and cref arrive as bracketed service_params form fields, and the user is
        // identified by the cookie rather than by a user ID.
        assertEquals("item-3", forwarded.get("service_params[product_id]"));
        assertEquals(cref, forwarded.get("service_params[silver_egg_request_id]"));
        // A handled CTA closes the message, so the fragment tagged with the class's canonical name
        // must go away.
        Backend.await("message closed", () -> activity.getFragmentManager()
                .findFragmentByTag(HtmlMessageFragment.class.getCanonicalName()) == null);
    }
}
