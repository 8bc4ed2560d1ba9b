/*
 * Tracks custom events, every standard event type, and calls the validator must refuse. It then
 * ends the session by pausing and stopping the activity and checks the backend's record event by
 * event. Standard events arrive under ___repro___-prefixed names, and their setters map to
 * snake_case property keys. The helpers only and props read one event by name, failing unless
 * exactly one was uploaded, and return its properties or an empty object.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.repro.android.tracking.AddPaymentInfoProperties;
import io.repro.android.tracking.AddToCartProperties;
import io.repro.android.tracking.AddToWishlistProperties;
import io.repro.android.tracking.CompleteRegistrationProperties;
import io.repro.android.tracking.InitiateCheckoutProperties;
import io.repro.android.tracking.LeadProperties;
import io.repro.android.tracking.PurchaseProperties;
import io.repro.android.tracking.SearchProperties;
import io.repro.android.tracking.ShareProperties;
import io.repro.android.tracking.ViewContentProperties;
import io.repro.stubs.BackendStandIn;

/** Custom and standard events reach the backend; events the validator rejects do not. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class TrackTest {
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
    public void trackedEventsAreUploadedAndRejectedOnesAreNot() throws Exception {
        // Stopping this activity at the end emits ___repro___move_to_background, which the test
        // awaits before reading any uploads.
        ActivityController<Activity> activity = Backend.startActivity(Activity.class);
        Map<String, Object> props = new HashMap<>();
        props.put("plan", "gold");
        props.put("count", 3);

        Repro.track("opened");
        Repro.track("bought", props);

        // The content id given to trackViewContent lands in properties as content_id. The extras
        // map is kept outside properties, as the event's own extras object.
        ViewContentProperties view = new ViewContentProperties();
        view.setContentName("shoes");
        view.setExtras(Collections.<String, Object>singletonMap("color", "red"));
        Repro.trackViewContent("c-1", view);
        SearchProperties search = new SearchProperties();
        search.setSearchString("boots");
        Repro.trackSearch(search);
        AddToWishlistProperties wish = new AddToWishlistProperties();
        wish.setContentId("c-2");
        Repro.trackAddToWishlist(wish);
        AddToCartProperties cart = new AddToCartProperties();
        cart.setValue(9.5);
        Repro.trackAddToCart("c-3", cart);
        InitiateCheckoutProperties checkout = new InitiateCheckoutProperties();
        checkout.setNumItems(2);
        Repro.trackInitiateCheckout(checkout);
        AddPaymentInfoProperties payment = new AddPaymentInfoProperties();
        payment.setCurrency("JPY");
        Repro.trackAddPaymentInfo(payment);
        PurchaseProperties purchase = new PurchaseProperties();
        purchase.setNumItems(4);
        // Purchase takes content id, value and currency as arguments; the id, the value and the
        // num_items setter all reach the properties.
        Repro.trackPurchase("c-4", 1200.0, "JPY", purchase);
        ShareProperties share = new ShareProperties();
        share.setServiceName("mail");
        Repro.trackShare(share);
        CompleteRegistrationProperties registration = new CompleteRegistrationProperties();
        registration.setStatus("done");
        Repro.trackCompleteRegistration(registration);
        LeadProperties lead = new LeadProperties();
        lead.setContentCategory("news");
        Repro.trackLead(lead);

        // Rejected by the validator: blank name, reserved prefix, too long a value, missing required keys.
        Repro.track("");
        // The ___repro___ prefix belongs to the SDK's own event names, so a custom event may not
        // use it.
        Repro.track("___repro___fake");
        // The replace builds a 192-character value of x's, long enough for the validator to
        // refuse.
        Repro.track("long", Collections.<String, Object>singletonMap("text", new String(new char[192]).replace('\0', 'x')));
        // The empty content id here and the empty currency below miss required values. only()
        // counting exactly one view_content and one purchase proves neither call added an event.
        Repro.trackViewContent("", null);
        Repro.trackPurchase("c-5", 1.0, "", null);
        // Tracked after the refused calls, this shows a rejection does not stop later events.
        Repro.track("after");

        activity.pause().stop();
        Backend.await("session end", () -> !backend.getEventsNamed("___repro___move_to_background").isEmpty());

        // An event tracked without properties has none or an empty object; props turns either case
        // into an empty object of length 0.
        assertFalse(props(only("opened")).length() > 0);
        assertEquals("gold", props(only("bought")).getString("plan"));
        assertEquals(3, props(only("bought")).getInt("count"));
        JSONObject v = only("___repro___view_content");
        assertEquals("c-1", props(v).getString("content_id"));
        assertEquals("shoes", props(v).getString("content_name"));
        // extras sits beside properties in the uploaded event, not inside it.
        assertEquals("red", v.getJSONObject("extras").getString("color"));
        assertEquals("boots", props(only("___repro___search")).getString("search_string"));
        assertEquals("c-2", props(only("___repro___add_to_wishlist")).getString("content_id"));
        assertEquals(9.5, props(only("___repro___add_to_cart")).getDouble("value"), 0);
        assertEquals(2, props(only("___repro___initiate_checkout")).getInt("num_items"));
        assertEquals("JPY", props(only("___repro___add_payment_info")).getString("currency"));
        JSONObject p = props(only("___repro___purchase"));
        assertEquals("c-4", p.getString("content_id"));
        assertEquals(1200.0, p.getDouble("value"), 0);
        assertEquals(4, p.getInt("num_items"));
        assertEquals("mail", props(only("___repro___share")).getString("service_name"));
        assertEquals("done", props(only("___repro___complete_registration")).getString("status"));
        assertEquals("news", props(only("___repro___lead")).getString("content_category"));

        // Called only for its count check: exactly one "after" event was uploaded.
        only("after");
        assertTrue(backend.getEventsNamed("").isEmpty());
        assertTrue(backend.getEventsNamed("___repro___fake").isEmpty());
        assertTrue(backend.getEventsNamed("long").isEmpty());
    }

    /**
     * Uses the event name as the failure message, so a missing or duplicated event names itself.
     */
    private static JSONObject only(String name) {
        List<JSONObject> events = backend.getEventsNamed(name);
        assertEquals(name, 1, events.size());
        return events.get(0);
    }

    /**
     * optJSONObject yields null when properties is absent or not an object; returning an empty
     * JSONObject lets callers read keys the same way either way.
     */
    private static JSONObject props(JSONObject event) {
        JSONObject p = event.optJSONObject("properties");
        return p == null ? new JSONObject() : p;
    }
}
