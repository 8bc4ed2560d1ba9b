/*
 * Intercepts link navigation inside an HTML in-app message and routes each URL one of three ways.
 * URLs with the repro scheme become SDK calls. URLs matching the stored universal-link pattern go
 * to the registered open-URL callback. Anything else is launched as an ACTION_VIEW intent. A repro
 * URL is read as host = method name, path segments = kind and subtype, and the "data" query
 * parameter = JSON arguments. callSDKMethod dispatches these to close, CTA, user-profile or
 * event-tracking handlers, which validate the JSON before calling Repro. mIsTappedButton is shared
 * across calls under synchronized and blocks further SDK calls once a close or CTA action has
 * succeeded.
 */
package io.repro.android;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.repro.android.message.HtmlMessageFragment;
import io.repro.android.message.data.ForwarderApi;
import io.repro.android.message.data.SilverEggIntegration;
import io.repro.android.message.model.InAppMessage;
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
import io.repro.android.user.UserProfileGender;
import io.repro.android.user.UserProfilePrefecture;
import io.repro.android.util.JSONUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppWebTracker extends WebViewClient {
    private static final String REPRO_SCHEME = "repro";
    private final HtmlMessageFragment mFragment;
    private final InAppMessage mInAppMessage;
    private final String mSilverEggCookie;
    /**
     * Set from the result of closeDialog or clickCta. Once true, every method listed in
     * isSDKMethod is ignored. It is reset to false whenever a dispatched call throws.
     */
    private boolean mIsTappedButton = false;

    public InAppWebTracker(HtmlMessageFragment fragment, InAppMessage inAppMessage, String silverEggCookie) {
        super();
        mFragment = fragment;
        mInAppMessage = inAppMessage;
        mSilverEggCookie = silverEggCookie;
    }

    /**
     * String-based callback that routes URLs exactly like the WebResourceRequest overload.
     * Returning true tells the WebView not to load the URL itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (isReproScheme(uri)) {
            callSDKMethod(uri.getHost(), uri.getPathSegments(), uri.getQueryParameter("data"));
            return true;
        } else if (UniversalLinkVolatileStorage.getInstance().isMatchUniversalLinkUrlPattern(url)) {
            Repro.OpenUrlCallback openUrlCallback = UniversalLinkVolatileStorage.getInstance().getOpenUrlCallback();
            if (openUrlCallback != null) {
                openUrlCallback.onOpened(uri);
            }
            return true;
        } else {
            try {
                // Other links leave the message and open in whatever activity handles ACTION_VIEW,
                // started through the hosting fragment.
                mFragment.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            } catch (ActivityNotFoundException e) {
                // When no activity can handle the URI, the WebViewClient default decides how the
                // WebView treats the navigation.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    /**
     * Request-based callback used on API 24 and later. It mirrors the string overload but takes
     * the Uri straight from the request.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (isReproScheme(uri)) {
            callSDKMethod(uri.getHost(), uri.getPathSegments(), uri.getQueryParameter("data"));
            return true;
        } else if (UniversalLinkVolatileStorage.getInstance().isMatchUniversalLinkUrlPattern(uri.toString())) {
            Repro.OpenUrlCallback openUrlCallback = UniversalLinkVolatileStorage.getInstance().getOpenUrlCallback();
            if (openUrlCallback != null) {
                openUrlCallback.onOpened(uri);
            }
            return true;
        } else {
            try {
                mFragment.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            } catch (ActivityNotFoundException e) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }
    }

    private boolean isReproScheme(Uri uri) {
        return REPRO_SCHEME.equals(uri.getScheme());
    }

    /**
     * These are the names subject to the single-tap guard. They are exactly the four names the
     * dispatch switch handles.
     */
    private boolean isSDKMethod(@NonNull String methodName) {
        String[] methods = {
            "closeDialog",
            "clickCta",
            "setUserProfile",
            "track"
        };
        return Arrays.asList(methods).contains(methodName);
    }

    /**
     * Overload with no path segments. With null segments, setUserProfile and track reach
     * pathSegments.get(0) and throw; the throw is caught and reported below.
     */
    public synchronized void callSDKMethod(@Nullable String methodName, @Nullable String methodParams) {
        callSDKMethod(methodName, null, methodParams);
    }

    public synchronized void callSDKMethod(@Nullable String methodName,  @Nullable List<String> pathSegments, @Nullable String methodParams) {
        if (methodName == null) {
            Log.v("InAppWebTracker: Passed host was null.");
            return;
        }

        // ignore repeated tap-like events and should tap only once on one in-app.
        if (isSDKMethod(methodName) && mIsTappedButton) {
            Log.v("InAppWebTracker: Already tapped html in app button.");
            return;
        }

        try {
            switch (methodName) {
                case "closeDialog":
                    Log.d("HTML InApp: Close button tapped.");
                    // The result of closeDialog becomes the tap flag, so a close that reports
                    // failure leaves later taps allowed.
                    mIsTappedButton = mFragment.closeDialog(true);
                    break;
                case "clickCta":
                    mIsTappedButton = clickCta(new JSONObject(methodParams));
                    break;
                case "setUserProfile":
                    // The first segment selects "standard" or "custom", and the second names the
                    // profile type. Any other first segment does nothing. Too few segments throw
                    // IndexOutOfBoundsException, which is caught below. These branches never set
                    // the tap flag.
                    if ("standard".equals(pathSegments.get(0))) {
                        setStandardUserProfile(pathSegments.get(1), new JSONObject(methodParams));
                    } else if ("custom".equals(pathSegments.get(0))) {
                        setCustomUserProfile(pathSegments.get(1), new JSONObject(methodParams));
                    }
                    break;
                case "track":
                    if ("standard".equals(pathSegments.get(0))) {
                        trackStandardEvent(pathSegments.get(1), new JSONObject(methodParams));
                    } else if ("custom".equals(pathSegments.get(0))) {
                        // Custom events take their name from the JSON, so any second path segment
                        // is not read.
                        trackCustomEvent(new JSONObject(methodParams));
                    }
                    break;
                default:
                    Log.v("InAppWebTracker: Passed host name is not supported one, host name: " + methodName);
            }
        } catch (Exception e) {
            // Any exception from JSON parsing, path access or a handler is reported through
            // Assert.assertFailed. The tap flag is then cleared so the user can tap again.
            Assert.assertFailed("Failed to call SDK method via WebView", e);
            mIsTappedButton = false;
        }
    }

    /**
     * Returns false only for problems with required keys. Unknown keys and malformed optional
     * value or num_items entries are logged, and the method still returns true.
     */
    private boolean validateProperties(JSONObject properties, List<String> requiredPropKeys, List<String> validPropKeys) {
        if (requiredPropKeys != null) {
            for(String requiredPropKey : requiredPropKeys) {
                if (!properties.has(requiredPropKey)) {
                    Log.w("Missing required key: " + requiredPropKey);
                    return false;
                }
                // optString turns a JSON null into the text "null", so both that text and
                // "undefined" are rejected. For example, {"content_id":"undefined"} fails
                // validation.
                String requiredValue = properties.optString(requiredPropKey);
                if (properties.isNull(requiredPropKey) ||
                        "null".equals(requiredValue) ||
                        "undefined".equals(requiredValue)) {
                    Log.w(requiredPropKey + " must be specified.");
                    return false;
                }
            }
            if (requiredPropKeys.contains("value")) {
                // Double.MIN_VALUE is the fallback that optDouble returns when the key cannot be
                // read as a number. For example, "value":"abc" fails here, while a numeric string
                // such as "12.5" is coerced and passes.
                double value = properties.optDouble("value", Double.MIN_VALUE);
                if (value == Double.MIN_VALUE) {
                    Log.w("Required value 'value' type is invalid:" + properties.optString("value"));
                    return false;
                }
            }
        }
        // Extra keys are only warned about, so the event is still tracked with them.
        Iterator<String> it = properties.keys();
        while(it.hasNext()) {
            String propKey = it.next();
            if (!validPropKeys.contains(propKey)) {
                Log.w("Invalid property key specified: " + propKey);
            }
        }
        if (validPropKeys.contains("value") && properties.has("value")) {
            double value = properties.optDouble("value", Double.MIN_VALUE);
            if (value == Double.MIN_VALUE) {
                Log.w("'value' type is invalid:" + properties.optString("value"));
            }
        }
        if (validPropKeys.contains("num_items") && properties.has("num_items")) {
            // Integer.MIN_VALUE works as the same kind of sentinel for a missing or non-numeric
            // num_items. Here it only causes a warning.
            int value = properties.optInt("num_items", Integer.MIN_VALUE);
            if (value == Integer.MIN_VALUE) {
                Log.w("'num_items' type is invalid:" + properties.optString("num_items"));
            }
        }
        return true;
    }

    /**
     * Each case reads params.properties, builds the typed properties object through fromJson, and
     * calls the matching Repro tracker only when validateProperties passes. The result is true for
     * any known event name, even if validation fails, and callSDKMethod ignores it.
     */
    private boolean trackStandardEvent(String eventName, JSONObject params) {
        switch (eventName) {
            case "ViewContent":
                JSONObject viewContentProperties = params.optJSONObject("properties");
                ViewContentProperties viewContentProp = ViewContentProperties.fromJson(viewContentProperties);
                if (validateProperties(viewContentProperties,
                        Arrays.asList("content_id"),
                        Arrays.asList("content_id", "content_name", "content_category", "value", "currency", "extras"))) {
                    // content_id is required for this event and is passed separately from the
                    // properties object.
                    Repro.trackViewContent(viewContentProperties.optString("content_id"), viewContentProp);
                }
                break;
            case "Search":
                JSONObject searchProperties = params.optJSONObject("properties");
                SearchProperties searchProp = SearchProperties.fromJson(searchProperties);
                if (validateProperties(searchProperties,
                        null,
                        Arrays.asList("content_id", "content_category", "value", "currency", "search_string", "extras"))) {
                    Repro.trackSearch(searchProp);
                }
                break;
            case "AddToCart":
                JSONObject addToCartProperties = params.optJSONObject("properties");
                AddToCartProperties addToCartProp = AddToCartProperties.fromJson(addToCartProperties);
                if (validateProperties(addToCartProperties,
                        Arrays.asList("content_id"),
                        Arrays.asList("content_id", "content_name", "content_category", "value", "currency", "extras"))) {
                    Repro.trackAddToCart(addToCartProperties.optString("content_id"), addToCartProp);
                }
                break;
            case "AddToWishlist":
                JSONObject addToWishlistProperties = params.optJSONObject("properties");
                AddToWishlistProperties addToWishlistProp = AddToWishlistProperties.fromJson(addToWishlistProperties);
                if (validateProperties(addToWishlistProperties,
                        null,
                        Arrays.asList("content_id", "content_name", "content_category", "value", "currency", "extras"))) {
                    Repro.trackAddToWishlist(addToWishlistProp);
                }
                break;
            case "InitiateCheckout":
                JSONObject initiateCheckoutProperties = params.optJSONObject("properties");
                InitiateCheckoutProperties initiateCheckoutProp = InitiateCheckoutProperties.fromJson(initiateCheckoutProperties);
                if (validateProperties(initiateCheckoutProperties,
                        null,
                        Arrays.asList("content_id", "content_name", "content_category", "value", "currency", "num_items", "extras"))) {
                    Repro.trackInitiateCheckout(initiateCheckoutProp);
                }
                break;
            case "AddPaymentInfo":
                JSONObject addPaymentInfoProperties = params.optJSONObject("properties");
                AddPaymentInfoProperties addPaymentInfoProp = AddPaymentInfoProperties.fromJson(addPaymentInfoProperties);
                if (validateProperties(addPaymentInfoProperties,
                        null,
                        Arrays.asList("content_id", "content_category", "value", "currency", "extras"))) {
                    Repro.trackAddPaymentInfo(addPaymentInfoProp);
                }
                break;
            case "Purchase":
                JSONObject purchaseProperties = params.optJSONObject("properties");
                PurchaseProperties purchaseProp = PurchaseProperties.fromJson(purchaseProperties);
                // Purchase is the only event that also requires value and currency, and these are
                // passed as separate arguments to trackPurchase.
                if (validateProperties(purchaseProperties,
                        Arrays.asList("content_id", "value", "currency"),
                        Arrays.asList("content_id", "value", "currency", "content_name", "content_category", "num_items", "extras"))) {
                    // These attributes are already checked in the validation method.
                    String contentId = purchaseProperties.optString("content_id");
                    // Validation has already rejected a missing or non-numeric value, so optDouble
                    // returns a real number here.
                    double value = purchaseProperties.optDouble("value");
                    String currency = purchaseProperties.optString("currency");
                    Repro.trackPurchase(contentId, value, currency, purchaseProp);
                }
                break;
            case "Share":
                JSONObject shareProperties = params.optJSONObject("properties");
                ShareProperties shareProp = ShareProperties.fromJson(shareProperties);
                if (validateProperties(shareProperties,
                        null,
                        Arrays.asList("content_id", "content_name", "content_category", "service_name", "extras"))) {
                    Repro.trackShare(shareProp);
                }
                break;
            case "Lead":
                JSONObject leadProperties = params.optJSONObject("properties");
                LeadProperties leadProp = LeadProperties.fromJson(leadProperties);
                if (validateProperties(leadProperties,
                        null,
                        Arrays.asList("content_name", "content_category", "value", "currency", "extras"))) {
                    Repro.trackLead(leadProp);
                }
                break;
            case "CompleteRegistration":
                JSONObject completeRegistrationProperties = params.optJSONObject("properties");
                CompleteRegistrationProperties completeRegistrationProp = CompleteRegistrationProperties.fromJson(completeRegistrationProperties);
                if (validateProperties(completeRegistrationProperties,
                        null,
                        Arrays.asList("content_name", "value", "currency", "status", "extras"))) {
                    Repro.trackCompleteRegistration(completeRegistrationProp);
                }
                break;
            default:
                Log.w("trackStandardEvent: invalid event name specified");
                return false;
        }
        return true;
    }

    private boolean trackCustomEvent(JSONObject params) {
        String key = params.optString("name", null);
        // Both conditions are needed: optString returns null only for an absent key, while an
        // explicit JSON null would come back as the text "null".
        if (key == null || params.isNull("name")) {
            Log.w("trackCustomEvent: key must be specified.");
            return false;
        }
        // Names with the reserved prefix or longer than 191 characters are refused. For example, a
        // 192-character name is dropped.
        if (key.startsWith("___repro___") || key.length() > 191) {
            Log.w("trackCustomEvent: invalid key " + key);
            return false;
        }

        // Without properties, the event is tracked by name alone.
        if (!params.has("properties")) {
            Repro.track(key);
            return true;
        }

        // Reading properties as a string and parsing it again accepts both a nested object, whose
        // text form is its JSON, and a JSON-encoded string. For example, "properties":{"a":1} and
        // "properties":"{\"a\":1}" both give {"a":1}.
        String strValue = params.optString("properties");
        try {
            JSONObject value = new JSONObject(strValue);
            Map<String, Object> map = JSONUtils.toMap(value);
            // A null map from JSONUtils.toMap drops the event instead of tracking it without
            // properties.
            if (map == null) {
                return false;
            } else {
                Repro.track(key, map);
                return true;
            }
        } catch (JSONException e) {
            Log.d("trackCustomEvent: value is not a JSON object.");
            return false;
        }
    }

    private boolean setStandardUserProfile(String type, JSONObject params) {
        // The string form is used for the email case and to show the raw input in warnings.
        String strValue = params.optString("value", "");
        switch (type) {
            case "Gender":
                int intValue = params.optInt("value", Integer.MIN_VALUE);
                if (intValue == Integer.MIN_VALUE) {
                    Log.w("setStandardUserProfile/Gender: invalid value " + strValue);
                    return false;
                }
                // fromInt gives null for an int with no matching gender, and the profile is then
                // left unchanged.
                UserProfileGender gender = UserProfileGender.fromInt(intValue);
                if (gender == null) {
                    Log.w("setStandardUserProfile/Gender: invalid value " + strValue);
                    return false;
                }
                Repro.setUserGender(gender);
                break;
            case "DateOfBirth":
                long unixtime = params.optLong("value", Long.MIN_VALUE);
                if (unixtime == Long.MIN_VALUE) {
                    Log.w("setStandardUserProfile/DateOfBirth: invalid date value " + strValue);
                    return false;
                }
                // The value is passed to Date(long) as milliseconds since the epoch. For example,
                // 86400000 means one day after the epoch.
                Repro.setUserDateOfBirth(new Date(unixtime));
                break;
            case "Age":
                int age = params.optInt("value", Integer.MIN_VALUE);
                if (age == Integer.MIN_VALUE) {
                    Log.w("setStandardUserProfile/Age: invalid value " + strValue);
                    return false;
                }
                Repro.setUserAge(age);
                break;
            case "EmailAddress":
                // The empty-string fallback makes a missing value fail here.
                if (strValue.isEmpty()) {
                    Log.w("setStandardUserProfile/EmailAddress: invalid value");
                    return false;
                }
                Repro.setUserEmailAddress(strValue);
                break;
            case "Prefecture":
                int intPref = params.optInt("value", Integer.MIN_VALUE);
                if (intPref == Integer.MIN_VALUE) {
                    Log.w("setStandardUserProfile/Prefecture: invalid value " + strValue);
                    return false;
                }
                UserProfilePrefecture prefecture = UserProfilePrefecture.fromInt(intPref);
                if (prefecture == null) {
                    Log.w("setStandardUserProfile/Prefecture: invalid value " + strValue);
                    return false;
                }
                Repro.setUserResidencePrefecture(prefecture);
                break;
            default:
                Log.w("setStandardUserProfile: invalid type specified " + type);
                return false;
        }
        return true;
    }

    private boolean setCustomUserProfile(String type, JSONObject params) {
        String key = params.optString("key", null);
        String strValue = params.optString("value", "");
        // key is null only when it is absent. Every custom type needs a key.
        if (key == null) {
            Log.w("setCustomUserProfile/" + type + ": the key was given null");
            return false;
        }
        switch (type) {
            case "string":
                String value = params.optString("value", null);
                // isNull is required because optString would turn an explicit JSON null into the
                // text "null".
                if (params.isNull("value") || value == null) {
                    Log.w("setCustomUserProfile/string: key or value was given null");
                    return false;
                }
                Repro.setStringUserProfile(key, value);
                break;
            case "int":
                int intValue = params.optInt("value", Integer.MIN_VALUE);
                if (intValue == Integer.MIN_VALUE) {
                    Log.w("setCustomUserProfile/int: invalid value " + strValue);
                    return false;
                }
                // Reads the value again, which gives the same int that was just checked.
                Repro.setIntUserProfile(key, params.optInt("value"));
                break;
            case "double":
                double doubleValue = params.optDouble("value", Double.MIN_VALUE);
                if (doubleValue == Double.MIN_VALUE) {
                    Log.w("setCustomUserProfile/double: invalid value " + strValue);
                    return false;
                }
                Repro.setDoubleUserProfile(key, doubleValue);
                break;
            case "date":
                long longValue = params.optLong("value", Long.MIN_VALUE);
                if (longValue == Long.MIN_VALUE) {
                    Log.w("setCustomUserProfile/date: invalid value " + strValue);
                    return false;
                }
                Repro.setDateUserProfile(key, new Date(longValue));
                break;
            default:
                Log.w("setCustomUserProfile: invalid type specified " + type);
                return false;
        }
        return true;
    }

    /**
     * Any forwarder parameters are handled first, and then the CTA number decides how the dialog
     * ends. The result becomes the tap flag in callSDKMethod.
     */
    private boolean clickCta(JSONObject data) {
        if (SilverEggIntegration.isSilverEggParameters(data)) {
            if (SilverEggIntegration.hasValidSilverEggParameters(data)) {
                callForwarderApi(data);
            } else {
                Log.e("HTML InApp: Received invalid parameters for Silver Egg recommendation. data=" + data.toString());
            }
        }

        // -1 marks a missing or non-integer ctaNumber.
        int clickedCtaNumber = data.optInt("ctaNumber", -1);
        if (clickedCtaNumber == -1) {
            // The ctaNumber may be omitted when Silver Egg parameters are given.
            if (SilverEggIntegration.isSilverEggParameters(data)) {
                // A payload carrying only forwarder parameters still closes with true, so it
                // counts as a successful tap.
                return mFragment.closeDialog(true);
            }

            Log.e("HTML InApp: Received invalid CTA number. data=" + data.toString());
            return mFragment.closeDialog(false);
        } else if (clickedCtaNumber != 1 && clickedCtaNumber != 2) {
            Log.e("HTML InApp: Received invalid CTA number. data=" + data.toString());
            return mFragment.closeDialog(false);
        }
        Log.d("HTML InApp: CTA " + clickedCtaNumber + " button tapped.");

        // performAction expects to receive an index number that starts from zero.
        return mFragment.performAction(clickedCtaNumber - 1);
    }

    /**
     * Both keys are required, and getString throws if either is missing. That error is reported
     * without rethrowing, so clickCta still goes on to its CTA handling.
     */
    private void callForwarderApi(JSONObject json) {
        try {
            String silverEggProd = json.getString("silverEggProd");
            String silverEggCref = json.getString("silverEggCref");

            ForwarderApi.enqueueForwarderApiTask(mInAppMessage, silverEggProd, silverEggCref, mSilverEggCookie);
        } catch (JSONException e) {
            Assert.assertFailed("InAppWebTracker: Could not get silverEggProd or silverEggCref.", e);
        }
    }
}
