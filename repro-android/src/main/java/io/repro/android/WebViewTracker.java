/*
 * Wraps an app's own WebViewClient so that a WebView forwards its callbacks to it, while links
 * using the repro scheme are caught and turned into SDK calls instead of being loaded. Each
 * forwarding override passes its arguments to the wrapped client, or to the WebViewClient defaults
 * when none was given. Both shouldOverrideUrlLoading overloads test the URL's scheme first. On a
 * match, the host picks the SDK method, the decoded data query parameter gives a JSON object of
 * arguments, and the path segments choose a profile kind and operation. callSDKMethod dispatches
 * on the host to static helpers, which check opt-in status, validate fields and call the tracker
 * or the Repro facade, logging warnings for bad input and passing thrown exceptions to Assert.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.repro.android.actor.Stage;
import io.repro.android.actor.util.JsonUtil;
import io.repro.android.tracking.AddPaymentInfoProperties;
import io.repro.android.tracking.AddToCartProperties;
import io.repro.android.tracking.AddToWishlistProperties;
import io.repro.android.tracking.CompleteRegistrationProperties;
import io.repro.android.tracking.DoubleProperty;
import io.repro.android.tracking.InitiateCheckoutProperties;
import io.repro.android.tracking.LeadProperties;
import io.repro.android.tracking.PurchaseProperties;
import io.repro.android.tracking.SearchProperties;
import io.repro.android.tracking.ShareProperties;
import io.repro.android.tracking.StringProperty;
import io.repro.android.tracking.ViewContentProperties;
import io.repro.android.tracking.WebViewStandardEventPropertiesConverter;
import io.repro.android.user.UserProfileGender;
import io.repro.android.user.UserProfilePrefecture;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This <code>WebViewClient</code> implementation enables you to:
 *
 * <ol>
 * <li>track Repro event without coding by using hyperlinks with <code>repro://</code> schemes.</li>
 * <li>customize settings of <code>WebView</code> as you want by using your own <code>WebViewClient</code> object.</li>
 * </ol>
 *
 * <p>To use this, just set the instance as a <code>WebViewClient</code> object, like the following:<br/>
 * <pre>
 * WebView webView = (WebView) findViewById(R.id.webView);<br/>
 * webView.setWebViewClient(new WebViewTracker(webView.getWebViewClient()));
 * </pre></p>
 *
 * <p>You can write <code>repro://</code> scheme URL like the following:<br/>
 * <ul>
 * <li><code>repro://track?data={"name": "arbitrary_event_name", "properties": {"category": "news", "articleID": "AKJ32KO",...}}</code></li>
 * <li><code>repro://setUserProfile/standard/Gender?data={"value": 1}</code></li>
 * </ul>
 * </p>
 *
 */
public final class WebViewTracker extends WebViewClient {

    /**
     * Receives every callback this class does not consume. It may be null, in which case each
     * override falls back to the base WebViewClient behaviour through super. Because it is final,
     * the forwarding target cannot change after construction.
     */
    private final WebViewClient mClient;

    /**
     * Accepts null as well as an existing client, so the class also works on a WebView that has no
     * client of its own to keep.
     */
    public WebViewTracker(WebViewClient _client) {
        mClient = _client;
    }

    // methods for the <code>mClient</code> object

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Every forwarding override below follows the same pattern. A null wrapped client means
        // the base implementation handles the callback; otherwise only the wrapped client does.
        // super is never also called, so the two behaviours do not stack.
        if(mClient == null) {
            super.doUpdateVisitedHistory(view, url, isReload);
        } else {
            mClient.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    /**
     * Form resubmission is decided by whichever side handles it; the base implementation answers
     * with the dontResend message.
     */
    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if(mClient == null) {
            super.onFormResubmission(view, dontResend, resend);
        } else {
            mClient.onFormResubmission(view, dontResend, resend);
        }
    }

    /**
     * Fired for each resource load; no scheme check is made here, so repro URLs seen at this point
     * are only forwarded.
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        if(mClient == null) {
            super.onLoadResource(view, url);
        } else {
            mClient.onLoadResource(view, url);
        }
    }

    /**
     * NewApi is suppressed here and on the other methods marked the same way because these
     * callbacks exist only on newer platform levels. The WebView invokes them only where they
     * exist, so older devices never reach these overrides.
     */
    @SuppressLint("NewApi")
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if(mClient == null) {
            super.onPageCommitVisible(view, url);
        } else {
            mClient.onPageCommitVisible(view, url);
        }
    }

    /**
     * Page lifecycle callbacks are forwarded untouched. Only navigations, not page loads, are
     * inspected for the repro scheme.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        if(mClient == null) {
            super.onPageFinished(view, url);
        } else {
            mClient.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if(mClient == null) {
            super.onPageStarted(view, url, favicon);
        } else {
            mClient.onPageStarted(view, url, favicon);
        }
    }

    /**
     * With no wrapped client, the base implementation cancels the request. A wrapped client must
     * itself proceed, cancel or ignore through the request object.
     */
    @SuppressLint("NewApi")
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if(mClient == null) {
            super.onReceivedClientCertRequest(view, request);
        } else {
            mClient.onReceivedClientCertRequest(view, request);
        }
    }

    /**
     * Older error callback carrying an integer code. It is kept alongside the request-based
     * overload so that devices of both generations reach the wrapped client.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if(mClient == null) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            mClient.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if(mClient == null) {
            super.onReceivedError(view, request, error);
        } else {
            mClient.onReceivedError(view, request, error);
        }
    }

    /**
     * The base implementation cancels the authentication request, so HTTP authentication only
     * succeeds when the wrapped client supplies credentials through the handler.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if(mClient == null) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            mClient.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if(mClient == null) {
            super.onReceivedHttpError(view, request, errorResponse);
        } else {
            mClient.onReceivedHttpError(view, request, errorResponse);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if(mClient == null) {
            super.onReceivedLoginRequest(view, realm, account, args);
        } else {
            mClient.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    /**
     * The base implementation cancels the load on any SSL error. Whatever the wrapped client does
     * with the handler decides whether the page continues.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if(mClient == null) {
            super.onReceivedSslError(view, handler, error);
        } else {
            mClient.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if(mClient == null) {
            super.onScaleChanged(view, oldScale, newScale);
        } else {
            mClient.onScaleChanged(view, oldScale, newScale);
        }
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if(mClient == null) {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            mClient.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if(mClient == null) {
            super.onUnhandledKeyEvent(view, event);
        } else {
            mClient.onUnhandledKeyEvent(view, event);
        }
    }

    /**
     * The wrapped client's response is returned unchanged, and a null response lets the WebView
     * load the resource itself. This method does not test for the repro scheme.
     */
    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if(mClient == null) {
            return super.shouldInterceptRequest(view, request);
        } else {
            return mClient.shouldInterceptRequest(view, request);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if(mClient == null) {
            return super.shouldInterceptRequest(view, url);
        } else {
            return mClient.shouldInterceptRequest(view, url);
        }
    }

    /**
     * A true result tells the WebView the key event is handled by the app, so the decision is left
     * entirely to the wrapped client or the default.
     */
    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if(mClient == null) {
            return super.shouldOverrideKeyEvent(view, event);
        } else {
            return mClient.shouldOverrideKeyEvent(view, event);
        }
    }

    /**
     * Navigation hook used on platforms before the request-based overload. A repro URL returns
     * true, which stops the WebView from loading it and keeps it from the wrapped client. Every
     * other URL is decided by the wrapped client or the default.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Uri parsedUrl = Uri.parse(url);

        if(isReproJavaScriptWebViewTrackingUrl(parsedUrl)) {
            // Dispatch runs before the wrapped client is consulted, so a wrapped client cannot see
            // or veto repro links.
            actualParseAndEvaluateReproWebViewUrl(parsedUrl);
            return true;
        }

        // With no wrapped client the base implementation returns false, letting the WebView load
        // any non-repro URL itself.
        if(mClient == null) {
            return super.shouldOverrideUrlLoading(view, url);
        } else {
            return mClient.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Request-based overload used from Android N on. The request already carries a parsed Uri, so
     * the same check and dispatch run without parsing a string. TargetApi lets it compile against
     * lower minimum levels.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        Uri parsedUrl = request.getUrl();

        if(isReproJavaScriptWebViewTrackingUrl(parsedUrl)) {
            actualParseAndEvaluateReproWebViewUrl(parsedUrl);
            return true;
        }

        if(mClient == null) {
            return super.shouldOverrideUrlLoading(view, request);
        } else {
            return mClient.shouldOverrideUrlLoading(view, request);
        }
    }

    // -- repro specific methods

    private static String REPRO_SCHEME = "repro";

    /**
     * The scheme is compared exactly, so a differently cased scheme such as REPRO does not match.
     * Uri.getScheme gives null for a relative URL, and equals treats that as no match.
     */
    public static boolean isReproJavaScriptWebViewTrackingUrl(Uri parsedUrl) {
        return REPRO_SCHEME.equals(parsedUrl.getScheme());
    }

    public static void actualParseAndEvaluateReproWebViewUrl(Uri parsedUrl) {
        String methodName = parsedUrl.getHost();
        String methodParams = parsedUrl.getQueryParameter("data");
        List<String> paths = parsedUrl.getPathSegments();

        callSDKMethod(methodName, methodParams, paths);
    }

    /**
     * Every case except deleteUserProfile builds a JSONObject from methodParams, so a URL without
     * a data parameter, or with malformed JSON, throws there. That exception, and any
     * JSONException a helper throws, ends in the single catch block. A host matching no case is
     * ignored without any log.
     */
    private static void callSDKMethod(String methodName, String methodParams, List<String> paths) {

        try {
            // Switching on a null string throws, so a repro URL with no host, as getHost returns
            // for repro:track, also goes to the catch block.
            switch (methodName) {
                case "track":
                    track(new JSONObject(methodParams));
                    break;
                case "trackViewContent":
                    trackViewContent(new JSONObject(methodParams));
                    break;
                case "trackSearch":
                    trackSearch(new JSONObject(methodParams));
                    break;
                case "trackAddToCart":
                    trackAddToCart(new JSONObject(methodParams));
                    break;
                case "trackAddToWishlist":
                    trackAddToWishlist(new JSONObject(methodParams));
                    break;
                case "trackInitiateCheckout":
                    trackInitiateCheckout(new JSONObject(methodParams));
                    break;
                case "trackAddPaymentInfo":
                    trackAddPaymentInfo(new JSONObject(methodParams));
                    break;
                case "trackPurchase":
                    trackPurchase(new JSONObject(methodParams));
                    break;
                case "trackShare":
                    trackShare(new JSONObject(methodParams));
                    break;
                case "trackLead":
                    trackLead(new JSONObject(methodParams));
                    break;
                case "trackCompleteRegistration":
                    trackCompleteRegistration(new JSONObject(methodParams));
                    break;
                // Path segments are passed only to the two profile methods; every other case
                // ignores them.
                case "setUserProfile":
                    setUserProfile(paths, new JSONObject(methodParams));
                    break;
                case "deleteUserProfile":
                    // deleteUserProfile tolerates an absent data parameter because deleting a
                    // standard profile needs only the path. An empty object is passed instead, and
                    // the custom branch then logs the missing key.
                    deleteUserProfile(paths, methodParams == null ? new JSONObject() : new JSONObject(methodParams));
                    break;
                case "subscribeEmailChannel":
                    JSONObject channelData = new JSONObject(methodParams);
                    // Long.MIN_VALUE marks a missing or non-numeric value. optLong also coerces
                    // numeric strings, so {"value": "12"} subscribes channel 12, while {"value":
                    // "x"} only logs a warning.
                    long channelIdToSubscribe = channelData.optLong("value", Long.MIN_VALUE);
                    if (channelIdToSubscribe == Long.MIN_VALUE) {
                        Log.w("subscribeEmailChannel: channelId is missing or invalid.");
                    } else {
                        Repro.subscribeEmailChannel(channelIdToSubscribe);
                    }
                    break;
                case "unsubscribeEmailChannel":
                    JSONObject channelToUnsubscribeData = new JSONObject(methodParams);
                    // Uses the same fallback rule as subscribeEmailChannel, so an input equal to
                    // Long.MIN_VALUE itself is also treated as missing.
                    long channelIdToUnsubscribe = channelToUnsubscribeData.optLong("value", Long.MIN_VALUE);
                    if (channelIdToUnsubscribe == Long.MIN_VALUE) {
                        Log.w("unsubscribeEmailChannel: channelId is missing or invalid.");
                    } else {
                        Repro.unsubscribeEmailChannel(channelIdToUnsubscribe);
                    }
                    break;
                case "linkLineID":
                    JSONObject lineIdLinkData = new JSONObject(methodParams);
                    // optString with a null fallback yields null when the key is absent. Both IDs
                    // must then be present and non-empty before the link call is made, otherwise
                    // only a warning is logged.
                    String lineUserIDToLink = lineIdLinkData.optString("lineUserID", null);
                    String lineChannelIDToLink = lineIdLinkData.optString("lineChannelID", null);

                    if (lineUserIDToLink == null || lineUserIDToLink.isEmpty()
                            || lineChannelIDToLink == null || lineChannelIDToLink.isEmpty()) {
                        Log.w("linkLineID: lineUserID or lineChannelID is missing or invalid.");
                    } else {
                        Repro.linkLineID(lineUserIDToLink, lineChannelIDToLink);
                    }
                    break;
                case "unlinkLineID":
                    JSONObject lineIdUnlinkData = new JSONObject(methodParams);
                    // Validation matches linkLineID: both IDs are required and non-empty, and
                    // neither is trimmed.
                    String lineUserIDToUnlink = lineIdUnlinkData.optString("lineUserID", null);
                    String lineChannelIDToUnlink = lineIdUnlinkData.optString("lineChannelID", null);

                    if (lineUserIDToUnlink == null || lineUserIDToUnlink.isEmpty()
                            || lineChannelIDToUnlink == null || lineChannelIDToUnlink.isEmpty()) {
                        Log.w("unlinkLineID: lineUserID or lineChannelID is missing or invalid.");
                    } else {
                        Repro.unlinkLineID(lineUserIDToUnlink, lineChannelIDToUnlink);
                    }
                    break;
                default:
                    // do nothing
            }
        } catch (Exception e) {
            // Parsing failures, a null host and JSONExceptions from helpers are all passed to
            // Assert.assertFailed here instead of being rethrown from this method.
            Assert.assertFailed("Failed to call SDK method via WebView", e);
        }
    }

    /**
     * Opt-in is checked before the JSON is read, so an opted-out user produces only a verbose log
     * even for malformed data. getString throws JSONException when name is absent, and that
     * propagates to callSDKMethod. properties is optional: optJSONObject gives null when it is
     * absent or not an object.
     */
    private static void track(JSONObject data) throws JSONException {
        if(!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling track method via WebView: end user opted out.");
            return;
        }

        String name = data.getString("name");
        Map<String, Object> props = JsonUtil.toMap(data.optJSONObject("properties"));
        Stage.stage().tracker().trackCustomEvent(name, props);
        Log.i("WebView: track " + name + " with " + props);
    }

    /**
     * Standard-event helpers share one shape: opt-in check, conversion of the properties value,
     * then a bundle from StandardEventBundler handed to the tracker. A ConvertException means the
     * data was present but unusable and is logged as an error here. data.get throws JSONException
     * for a missing properties key, which reaches the catch in callSDKMethod instead. contentId is
     * read from the top-level object, not from properties.
     */
    private static void trackViewContent(JSONObject data) throws JSONException {
        if(!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackViewContent method via WebView: end user opted out.");
            return;
        }

        try {
            StringProperty contentId = WebViewStandardEventPropertiesConverter.getStringProperty(data, "contentId");
            ViewContentProperties viewContentProperties = WebViewStandardEventPropertiesConverter.convertToViewContentProperties(data.get("properties"));
            Stage.stage().tracker().trackStandardEvent(
                    StandardEventBundler.bundleViewContent(contentId, viewContentProperties));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Search has no contentId, so only the properties value is converted. A missing properties key
     * still throws JSONException out of this method.
     */
    private static void trackSearch(JSONObject data) throws JSONException {
        if(!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackSearch method via WebView: end user opted out.");
            return;
        }

        try {
            SearchProperties searchProperties = WebViewStandardEventPropertiesConverter.convertToSearchProperties(data.get("properties"));
            Stage.stage().tracker().trackStandardEvent(
                    StandardEventBundler.bundleSearch(searchProperties));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Like trackViewContent, this needs contentId at the top level next to properties. A
     * conversion failure in either read skips tracking.
     */
    private static void trackAddToCart(JSONObject data) throws JSONException {
        if(!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackAddToCart method via WebView: end user opted out.");
            return;
        }

        try {
            StringProperty contentId = WebViewStandardEventPropertiesConverter.getStringProperty(data, "contentId");
            AddToCartProperties addToCartProperties = WebViewStandardEventPropertiesConverter.convertToAddToCartProperties(data.get("properties"));
            Stage.stage().tracker().trackStandardEvent(
                    StandardEventBundler.bundleAddToCart(contentId, addToCartProperties));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Wishlist takes only the properties value; the event is bundled and tracked only if
     * conversion succeeds.
     */
    private static void trackAddToWishlist(JSONObject data) throws JSONException {
        if(!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackAddToWishlist method via WebView: end user opted out.");
            return;
        }

        try {
            AddToWishlistProperties addToWishlistProperties = WebViewStandardEventPropertiesConverter.convertToAddToWishlistProperties(data.get("properties"));
            Stage.stage().tracker().trackStandardEvent(
                    StandardEventBundler.bundleAddToWishlist(addToWishlistProperties));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Same flow as trackAddToWishlist, with the checkout conversion and bundle.
     */
    private static void trackInitiateCheckout(JSONObject data) throws JSONException {
        if(!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackInitiateCheckout method via WebView: end user opted out.");
            return;
        }

        try {
            InitiateCheckoutProperties initiateCheckoutProperties = WebViewStandardEventPropertiesConverter.convertToInitiateCheckoutProperties(data.get("properties"));
            Stage.stage().tracker().trackStandardEvent(
                    StandardEventBundler.bundleInitiateCheckout(initiateCheckoutProperties));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Payment info is converted from properties alone; a ConvertException is logged as an error
     * and nothing is tracked.
     */
    private static void trackAddPaymentInfo(JSONObject data) throws JSONException {
        if(!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackAddPaymentInfo method via WebView: end user opted out.");
            return;
        }

        try {
            AddPaymentInfoProperties addPaymentInfoProperties = WebViewStandardEventPropertiesConverter.convertToAddPaymentInfoProperties(data.get("properties"));
            Stage.stage().tracker().trackStandardEvent(
                    StandardEventBundler.bundleAddPaymentInfo(addPaymentInfoProperties));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * contentId comes from the top level, while value and currency are read out of properties
     * individually. properties is also passed whole to convertToPurchaseProperties. data.get
     * returns the same stored object on each of the three reads. A ConvertException from any of
     * the four reads skips tracking entirely.
     */
    private static void trackPurchase(JSONObject data) throws JSONException {
        if(!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackPurchase method via WebView: end user opted out.");
            return;
        }

        try {
            StringProperty contentId = WebViewStandardEventPropertiesConverter.getStringProperty(data, "contentId");
            DoubleProperty value = WebViewStandardEventPropertiesConverter.getDoubleProperty(data.get("properties"), "value");
            StringProperty currency = WebViewStandardEventPropertiesConverter.getStringProperty(data.get("properties"), "currency");
            PurchaseProperties purchaseProperties = WebViewStandardEventPropertiesConverter.convertToPurchaseProperties(data.get("properties"));
            Stage.stage().tracker().trackStandardEvent(
                    StandardEventBundler.bundlePurchase(contentId, value, currency, purchaseProperties));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Share, lead and registration each take only the properties value and follow the common
     * standard-event flow.
     */
    private static void trackShare(JSONObject data) throws JSONException {
        if(!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackShare method via WebView: end user opted out.");
            return;
        }

        try {
            ShareProperties shareProperties = WebViewStandardEventPropertiesConverter.convertToShareProperties(data.get("properties"));
            Stage.stage().tracker().trackStandardEvent(StandardEventBundler.bundleShare(shareProperties));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    private static void trackLead(JSONObject data) throws JSONException {
        if(!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackLead method via WebView: end user opted out.");
            return;
        }

        try {
            LeadProperties leadProperties = WebViewStandardEventPropertiesConverter.convertToLeadProperties(data.get("properties"));
            Stage.stage().tracker().trackStandardEvent(StandardEventBundler.bundleLead(leadProperties));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    private static void trackCompleteRegistration(JSONObject data) throws JSONException {
        if(!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackCompleteRegistration method via WebView: end user opted out.");
            return;
        }

        try {
            CompleteRegistrationProperties completeRegistrationProperties = WebViewStandardEventPropertiesConverter.convertToCompleteRegistrationProperties(data.get("properties"));
            Stage.stage().tracker().trackStandardEvent((StandardEventBundler.bundleCompleteRegistration(completeRegistrationProperties)));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Exactly two segments (kind, type) set a value; three segments (kind, type, operation) apply
     * an operation; the kind must be standard or custom. Example: [standard, Gender] goes to
     * setStandardUserProfile, and [custom, int, increment] goes to
     * setCustomUserProfileWithOperation. Opt-in is checked only here, and the four helpers below
     * rely on it.
     */
    private static void setUserProfile(List<String> paths, JSONObject data) {
        if(!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling setUserProfile method via WebView: end user opted out.");
            return;
        }

        if( paths.size() == 2 ) {
            if("standard".equals(paths.get(0))) {
                setStandardUserProfile(paths.get(1), data);
                return;
            } else if("custom".equals(paths.get(0))) {
                setCustomUserProfile(paths.get(1), data);
                return;
            }
        } else if( paths.size() == 3 ) {
            if("standard".equals(paths.get(0))) {
                setStandardUserProfileWithOperation(paths.get(1), paths.get(2), data);
                return;
            } else if("custom".equals(paths.get(0))) {
                setCustomUserProfileWithOperation(paths.get(1), paths.get(2), data);
                return;
            }
        } else {
            // A count other than two or three is rejected before any index is read, so
            // paths.get(0) below always has an element.
            Log.w("setUserProfile: invalid path segments count: " + paths.size());
            return;
        }

        // Reached only with two or three segments whose first segment is neither standard nor
        // custom.
        Log.w("setUserProfile: invalid type specified " + paths.get(0));
    }

    /**
     * rawValue is the value as text, empty when absent. It is used for warnings, and directly as
     * the email address. Numeric types use MIN_VALUE fallbacks to tell absent or non-numeric input
     * from a real number, so an input equal to that fallback is treated as missing. Example:
     * {"value": 2} for Gender goes through UserProfileGender.fromInt; a number with no matching
     * constant gives null and a warning.
     */
    private static void setStandardUserProfile(String profileType, JSONObject data) {
        String rawValue = data.optString("value", "");

        switch (profileType) {
            case "Gender":
                int gender = data.optInt("value", Integer.MIN_VALUE);
                if (gender == Integer.MIN_VALUE) {
                    Log.w("setStandardUserProfile/Gender: invalid value " + rawValue );
                } else {
                    UserProfileGender userGender = UserProfileGender.fromInt(gender);
                    if (userGender == null) {
                        Log.w("setStandardUserProfile/Gender: invalid value " + rawValue );
                    } else {
                        Repro.setUserGender(userGender);
                    }
                }
                break;
            case "DateOfBirth":
                // DateOfBirth is milliseconds since the epoch, as Date(long) expects, so {"value":
                // 0} sets the epoch instant itself.
                long dateOfBirthTime = data.optLong("value", Long.MIN_VALUE);
                if (dateOfBirthTime == Long.MIN_VALUE) {
                    Log.w("setStandardUserProfile/DateOfBirth: invalid date value " + rawValue );
                } else {
                    Repro.setUserDateOfBirth(new Date(dateOfBirthTime));
                }
                break;
            case "Age":
                // Age is passed on as given once it parses; no range is checked here, so negative
                // numbers reach Repro.setUserAge.
                int age = data.optInt("value", Integer.MIN_VALUE);
                if (age == Integer.MIN_VALUE) {
                    Log.w("setStandardUserProfile/Age: invalid value " + rawValue );
                } else {
                    Repro.setUserAge(age);
                }
                break;
            case "EmailAddress":
                // optString renders a numeric value as text too, so only an absent or empty value
                // is rejected; the text is not checked for an address format here.
                if (rawValue.isEmpty()) {
                    Log.w("setStandardUserProfile/EmailAddress: invalid value");
                } else {
                    Repro.setUserEmailAddress(rawValue);
                }
                break;
            case "Prefecture":
                // Prefecture follows the Gender pattern: the number must parse and must map to a
                // UserProfilePrefecture constant through fromInt.
                int prefecture = data.optInt("value", Integer.MIN_VALUE);
                if (prefecture == Integer.MIN_VALUE) {
                    Log.w("setStandardUserProfile/Prefecture: invalid value " + rawValue );
                } else {
                    UserProfilePrefecture userPrefecture = UserProfilePrefecture.fromInt(prefecture);
                    if (userPrefecture == null) {
                        Log.w("setStandardUserProfile/Prefecture: invalid value " + rawValue );
                    } else {
                        Repro.setUserResidencePrefecture(userPrefecture);
                    }
                }
                break;
            default:
                Log.w("setStandardUserProfile: invalid type specified " + profileType);
                break;
        }
    }

    /**
     * onlyIfAbsent supports the same five types and checks as setStandardUserProfile but calls the
     * onlySetIfAbsent variants. increment and decrement apply only to Age and read an amount key
     * rather than value, for example [standard, Age, increment] with {"amount": 1}. Any other
     * operation, or increment or decrement on a type other than Age, ends in the final warning.
     */
    private static void setStandardUserProfileWithOperation(String type, String operation, JSONObject data) {
        if( "onlyIfAbsent".equals(operation) ) {
            String rawValue = data.optString("value", "" );

            switch (type) {
                case "Gender":
                    int gender = data.optInt("value", Integer.MIN_VALUE);
                    if (gender == Integer.MIN_VALUE) {
                        Log.w("onlySetIfAbsentStandardUserProfile/Gender: invalid value " + rawValue );
                    } else {
                        UserProfileGender userGender = UserProfileGender.fromInt(gender);
                        if (userGender == null) {
                            Log.w("onlySetIfAbsentStandardUserProfile/Gender: invalid value " + rawValue );
                        } else {
                            Repro.onlySetIfAbsentUserGender(userGender);
                        }
                    }
                    break;
                case "DateOfBirth":
                    long dateOfBirthTime = data.optLong("value", Long.MIN_VALUE);
                    if (dateOfBirthTime == Long.MIN_VALUE) {
                        Log.w("onlySetIfAbsentStandardUserProfile/DateOfBirth: invalid date value " + rawValue );
                    } else {
                        Repro.onlySetIfAbsentUserDateOfBirth(new Date(dateOfBirthTime));
                    }
                    break;
                case "Age":
                    int age = data.optInt("value", Integer.MIN_VALUE);
                    if (age == Integer.MIN_VALUE) {
                        Log.w("onlySetIfAbsentStandardUserProfile/Age: invalid value " + rawValue );
                    } else {
                        Repro.onlySetIfAbsentUserAge(age);
                    }
                    break;
                case "EmailAddress":
                    if (rawValue.isEmpty()) {
                        Log.w("onlySetIfAbsentStandardUserProfile/EmailAddress: invalid value");
                    } else {
                        Repro.onlySetIfAbsentUserEmailAddress(rawValue);
                    }
                    break;
                case "Prefecture":
                    int prefecture = data.optInt("value", Integer.MIN_VALUE);
                    if (prefecture == Integer.MIN_VALUE) {
                        Log.w("onlySetIfAbsentStandardUserProfile/Prefecture: invalid value " + rawValue );
                    } else {
                        UserProfilePrefecture userPrefecture = UserProfilePrefecture.fromInt(prefecture);
                        if (userPrefecture == null) {
                            Log.w("onlySetIfAbsentStandardUserProfile/Prefecture: invalid value " + rawValue );
                        } else {
                            Repro.onlySetIfAbsentUserResidencePrefecture(userPrefecture);
                        }
                    }
                    break;
                default:
                    Log.w("onlySetIfAbsentStandardUserProfile: invalid type specified " + type);
                    break;
            }
        } else if( "increment".equals(operation) && "Age".equals(type) ) {
            // Integer.MIN_VALUE marks an absent or non-numeric amount; zero and negative amounts
            // pass through to Repro unchanged.
            int increaseAmount = data.optInt("amount", Integer.MIN_VALUE);
            if( increaseAmount == Integer.MIN_VALUE ) {
                Log.w("incrementUserAge: invalid amount");
            } else {
                Repro.incrementUserAgeBy(increaseAmount);
            }
        } else if ("decrement".equals(operation) && "Age".equals(type) ) {
            // Decrement reads the same amount key; {"amount": 3} calls decrementUserAgeBy(3).
            int decreaseAmount = data.optInt("amount", Integer.MIN_VALUE);
            if( decreaseAmount == Integer.MIN_VALUE ) {
                Log.w("decrementUserAge: invalid amount");
            } else {
                Repro.decrementUserAgeBy(decreaseAmount);
            }
        } else {
            Log.w("setStandardUserProfileWithOperation: invalid operation " + operation + " for type " + type );
        }

    }

    /**
     * The key is checked before the operation, so a request missing its key logs only the key
     * warning, whatever the operation. onlyIfAbsent accepts string, int, double and date.
     * increment and decrement accept int and double and read amount instead of value.
     */
    private static void setCustomUserProfileWithOperation(String type, String operation, JSONObject data) {
        String key = data.optString("key", null);
        if( key == null ) {
            Log.w("setCustomUserProfileWithOperation/" + type + ": the key was given null");
            return;
        }

        if( "onlyIfAbsent".equals(operation)) {
            switch (type) {
                case "string":
                    // A null fallback separates an absent string from an empty one, so an empty
                    // string is stored as given.
                    String onlySetIfAbsentString = data.optString("value", null );
                    if( onlySetIfAbsentString == null ) {
                        Log.w("onlySetIfAbsentCustomUserProfile/string: key or value was given null");
                    } else {
                        Repro.onlySetIfAbsentStringUserProfile(key, onlySetIfAbsentString);
                    }
                    break;
                case "int":
                    // After validation, value is read again without a fallback; once the check has
                    // passed, this gives the same number.
                    int onlySetIfAbsentValue = data.optInt("value", Integer.MIN_VALUE);
                    if( onlySetIfAbsentValue == Integer.MIN_VALUE ) {
                        Log.w("onlySetIfAbsentCustomUserProfile/int: invalid value");
                    } else {
                        Repro.onlySetIfAbsentIntUserProfile(key, data.optInt("value"));
                    }
                    break;
                case "double":
                    // Double.MIN_VALUE is the smallest positive double. Here it marks an absent or
                    // non-numeric value, and an input equal to it is handled as missing.
                    double onlySetIfAbsentDouble = data.optDouble("value", Double.MIN_VALUE);
                    if( onlySetIfAbsentDouble == Double.MIN_VALUE ) {
                        Log.w("onlySetIfAbsentCustomUserProfile/double: invalid value");
                    } else {
                        Repro.onlySetIfAbsentDoubleUserProfile(key, data.optDouble("value"));
                    }
                    break;
                case "date":
                    // Dates are milliseconds since the epoch; {"value": 86400000} stores one day
                    // after the epoch.
                    long onlySetIfAbsentDate = data.optLong("value", Long.MIN_VALUE);
                    if( onlySetIfAbsentDate == Long.MIN_VALUE ) {
                        Log.w("onlySetIfAbsentCustomUserProfile/date: invalid value");
                    } else {
                        Repro.onlySetIfAbsentDateUserProfile(key, new Date(data.optLong("value")));
                    }
                    break;
                default:
                    Log.w("onlySetIfAbsentCustomUserProfile: invalid type specified " + type);
                    break;
            }
        } else if ("increment".equals(operation)) {
            switch (type) {
                case "int":
                    // The int increment uses the amount key with Integer.MIN_VALUE as its missing
                    // marker; {"key": "k", "amount": 5} adds 5 to k.
                    int incrementIntAmount = data.optInt("amount", Integer.MIN_VALUE );
                    if( incrementIntAmount == Integer.MIN_VALUE ) {
                        Log.w("incrementCustomUserProfile/int: invalid amount");
                    } else {
                        Repro.incrementIntUserProfileBy(key, incrementIntAmount);
                    }
                    break;
                case "double":
                    // Uses the same smallest-positive-double marker as the onlyIfAbsent branch,
                    // applied to amount.
                    double incrementDoubleAmount = data.optDouble("amount", Double.MIN_VALUE );
                    if( incrementDoubleAmount == Double.MIN_VALUE ) {
                        Log.w("incrementCustomUserProfile/double: invalid amount");
                    } else {
                        Repro.incrementDoubleUserProfileBy(key, incrementDoubleAmount);
                    }
                    break;
                default:
                    Log.w("incrementCustomUserProfile: invalid type specified " + type);
                    break;
            }
        } else if ("decrement".equals(operation)) {
            switch (type) {
                case "int":
                    // Decrement mirrors increment: same keys and fallbacks, calling the decrement
                    // variants instead.
                    int decrementIntAmount = data.optInt("amount", Integer.MIN_VALUE );
                    if( decrementIntAmount == Integer.MIN_VALUE ) {
                        Log.w("decrementCustomUserProfile/int: invalid amount");
                    } else {
                        Repro.decrementIntUserProfileBy(key, decrementIntAmount);
                    }
                    break;
                case "double":
                    double decrementDoubleAmount = data.optDouble("amount", Double.MIN_VALUE );
                    if( decrementDoubleAmount == Double.MIN_VALUE ) {
                        Log.w("decrementCustomUserProfile/double: invalid amount");
                    } else {
                        Repro.decrementDoubleUserProfileBy(key, decrementDoubleAmount);
                    }
                    break;
                default:
                    Log.w("decrementCustomUserProfile: invalid type specified " + type);
                    break;
            }
        } else {
            Log.w("setCustomUserProfileWithOperation: invalid operation " + operation + " for type " + type);
        }
    }

    /**
     * key is required for every type and is checked before the switch. For int, double and date,
     * rawValue is only the text used in warnings. Example: [custom, string] with {"key": "plan",
     * "value": "gold"} stores gold under plan, and {"key": "plan"} alone logs the null-value
     * warning.
     */
    private static void setCustomUserProfile(String profileType, JSONObject data) {
        String key = data.optString("key", null );
        String rawValue = data.optString("value", "" );

        if( key == null ) {
            Log.w("setCustomUserProfile/" + profileType + ": the key was given null");
            return;
        }

        switch (profileType) {
            case "string":
                String str = data.optString("value", null );
                if( str == null ) {
                    Log.w("setCustomUserProfile/string: key or value was given null");
                } else {
                    Repro.setStringUserProfile(key, str);
                }
                break;
            case "int":
                // Validates with Integer.MIN_VALUE as fallback, then reads value again without
                // one, which yields the same number once validation has passed.
                int intValue = data.optInt("value", Integer.MIN_VALUE );
                if( intValue == Integer.MIN_VALUE ) {
                    Log.w("setCustomUserProfile/int: invalid value " + rawValue);
                } else {
                    Repro.setIntUserProfile(key, data.optInt("value"));
                }
                break;
            case "double":
                // The fallback is the smallest positive double, so an input of exactly that value
                // is logged as invalid rather than stored.
                double doubleValue = data.optDouble("value", Double.MIN_VALUE );
                if( doubleValue == Double.MIN_VALUE ) {
                    Log.w("setCustomUserProfile/double: invalid value " + rawValue);
                } else {
                    Repro.setDoubleUserProfile(key, data.optDouble("value"));
                }
                break;
            case "date":
                // A value of 0 is accepted and stores the epoch instant; only an absent or
                // non-numeric value gives Long.MIN_VALUE and a warning.
                long dateTime = data.optLong("value", Long.MIN_VALUE );
                if( dateTime == Long.MIN_VALUE ) {
                    Log.w("setCustomUserProfile/date: invalid value " + rawValue);
                } else {
                    Repro.setDateUserProfile(key, new Date(data.optLong("value")));
                }
                break;
            default:
                Log.w("setCustomUserProfile: invalid type specified " + profileType);
                break;
        }
    }

    private static void deleteUserProfile(List<String> paths, JSONObject data) {
        if(!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling deleteUserProfile method via WebView: end user opted out.");
            return;
        }

        if( paths.size() == 1 && "custom".equals(paths.get(0))) {
            // receive custom profile key to delete.
            String key = data.optString("key", null );
            if( key == null ) {
                Log.w("deleteUserProfile/custom: the key was given null");
                return;
            }

            // A key that has no stored profile is still passed on; this method does not check
            // whether it exists.
            Repro.deleteUserProfile(key);
        } else if ( paths.size() == 2 && "standard".equals(paths.get(0))) {
            // receive standard profile key to delete
            // the parsed data is not needed here
            String profileType = paths.get(1);
            // The same five standard types as the setters are accepted; any other name logs a
            // warning and deletes nothing.
            switch (profileType) {
                case "Gender":
                    Repro.deleteUserGender();
                    break;
                case "EmailAddress":
                    Repro.deleteUserEmailAddress();
                    break;
                case "Prefecture":
                    Repro.deleteUserResidencePrefecture();
                    break;
                case "DateOfBirth":
                    Repro.deleteUserDateOfBirth();
                    break;
                case "Age":
                    Repro.deleteUserAge();
                    break;
                default:
                    Log.w("deleteUserProfile/standard: invalid profile type " + profileType);
                    break;
            }
        } else {
            // Covers a wrong segment count and a first segment that is neither custom nor
            // standard; nothing is deleted.
            Log.w("deleteUserProfile: invalid path segments");
        }
    }

}
