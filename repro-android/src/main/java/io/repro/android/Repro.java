/*
 * Static facade for the SDK. setup first stores the Application in VolatileStorage and boots the
 * shared Stage, then validates the API token and, only while the user is opted in, asks the Stage
 * configurator for a soft reconfigure. Most other methods check OptInStatus on every call and
 * return after a log line when the user has opted out. Otherwise they forward to the Stage's
 * tracker, uploader, in-app messaging or logger, to UserProfile for profile edits, or to static
 * helpers for push, news feed, universal link, WebView and deep link handling. Stage and
 * VolatileStorage hold the state that these calls share.
 */
package io.repro.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.repro.android.actor.Stage;
import io.repro.android.actor.util.UserAnnotation;
import io.repro.android.actor.util.UserProfile;
import io.repro.android.actor.util.VolatileStorage;
import io.repro.android.message.data.SilverEggIntegration;
import io.repro.android.newsfeed.NewsFeedAPIRequest;
import io.repro.android.newsfeed.NewsFeedAPIRequestTask;
import io.repro.android.newsfeed.NewsFeedCampaignType;
import io.repro.android.newsfeed.NewsFeedEntry;
import io.repro.android.remoteconfig.RemoteConfig;
import io.repro.android.remoteconfig.RemoteConfigStorage;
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

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Repro SDK の公開 API です。
 * Repro SDK を使うにはまず Repro.setup() を呼び出す必要があります。
 */
public final class Repro {

    /**
     * Repro の初期化を行います。
     * @param application アプリのアプリケーションのインスタンス
     * @param apiToken 計測するプロジェクトに対応した API Token
     */
    public static void setup(Application application, String apiToken) {
        // The application is registered and the Stage booted before the token step, so in the
        // normal path the configurator already belongs to a booted Stage when it receives the
        // token. If no application can be found, the token is still validated and stored by the
        // second call.
        setupWithoutToken(application);
        delayedTokenOnlySetup(apiToken);
    }


    /**
     * Repro の初期化を行います。トークンの設定は後から delayedTokenOnlySetup(String apiToken) にて行います。
     * @param application アプリのアプリケーションのインスタンス
     */
    static void setupWithoutToken(final Application application) {
        // This makes setup idempotent. Once an application has been stored, later calls return
        // here without booting the Stage again, even if they pass a different Application
        // instance.
        if (VolatileStorage.getSystemApplication() != null) {
            return;
        }

        Application app = application;
        // A null argument is tolerated by falling back to Utils.getApplication(). Setup gives up
        // only if that also yields null, and in that case nothing is stored, so a later call can
        // try again.
        if (application == null) {
            L.Warn("Application passed to Repro.setup shouldn't be a null pointer. Trying to recover...");
            app = Utils.getApplication();
        }
        if (app == null) {
            L.Error("Recover failed, application pointer necessary for Repro.setup()");
            return;
        }

        L.Info("Repro Setup v%s", "5.26.0");
        // Storing the application here is what arms the early return at the top of this method for
        // every later call.
        VolatileStorage.setSystemApplication(app);

        Stage.stage().bootReproWithApplication(app);
    }


    /**
     * API Token を検証して設定し、オプトインしていればセッションを開始します。
     * @param apiToken 計測するプロジェクトに対応した API Token
     */
    static void delayedTokenOnlySetup(final String apiToken) {
        // The token is checked in three steps: null, then empty, then UUID format via
        // Utils.isValidUUIDFormat. Each failing step logs its own error and returns before
        // anything is stored, so an invalid token leaves VolatileStorage and the configurator
        // untouched.
        if (apiToken == null) {
            L.Error("Null-pointer was passed to Repro setup as API-token");
            return;
        }

        if (apiToken.length() == 0) {
            L.Error("Empty string was passed to Repro setup as API-token");
            return;
        }

        if (!Utils.isValidUUIDFormat(apiToken)) {
            L.Error("String passed to Repro setup as API-token is not in UUID format");
            return;
        }

        // The token is written to VolatileStorage and to the Stage configurator back to back, so
        // both places hold the same value.
        VolatileStorage.setReproApiToken(apiToken);
        Stage.stage().configurator().setAPIToken(apiToken);

        // A soft reconfigure, which starts the session, happens only for an opted-in user. An
        // opted-out user still has the token stored in both places, because storing it comes
        // before this check.
        if (OptInStatus.isOptedIn()) {
            Stage.stage().configurator().softReconfigure();
        } else {
            L.Debug("Didn't start session: end user opted out.");
        }
    }


    /**
     * UserID を設定します。これは、その後トラックするイベントの UserID に対応します。
     * @param userID Repro に登録する UserID
     */
    public static void setUserID(String userID) {
        // The opt-out check here is the pattern that most public methods below repeat. It is
        // evaluated on every call rather than cached, so a change made through optIn affects the
        // very next call.
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored setUserID: end user opted out.");
            return;
        }
        // No null or format check is done at this level; the caller's value goes to UserAnnotation
        // as given.
        UserAnnotation.processUnsafeUserProvidedUserAnnotation(userID);
    }


    /**
     * 現在設定されているユーザー ID を取得します。
     * @return UserID を返します。
     */
    public static String getUserID() {
        // Reading the user ID is not gated by opt-in. The lookup uses the application returned by
        // Utils.getApplication(), not the one stored by setup.
        return UserAnnotation.getCurrentUserAnnotationWithLoadingFromUserProfile(Utils.getApplication());
    }


    /**
     * その端末に払い出された Repro の DeviceID を返します。
     * @return DeviceID を返します
     */
    public static String getDeviceID() {
        // Like getUserID, this is readable whether or not the user has opted in, and it uses the
        // application from Utils.getApplication().
        return DeviceID.get(Utils.getApplication());
    }


    /**
     * SilverEggによる広告効果分析イベントのコンバージョン計測のために必要となるCookieを設定します。
     * @param cookie Cookie
     */
    public static void setSilverEggCookie(String cookie) {
        // The cookie is recorded only while the user is opted in.
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored setSilverEggCookie: end user opted out.");
            return;
        }
        SilverEggIntegration.setCookie(cookie);
    }


    /**
     * SilverEggによる広告効果分析イベントのコンバージョン計測のために必要となるProd Keyを設定します。
     * @param prodKey prodKey
     */
    public static void setSilverEggProdKey(String prodKey) {
        // The prod key is forwarded to SilverEggIntegration regardless of the opt-in state.
        SilverEggIntegration.setProdKey(prodKey);
    }


    /**
     * RemoteConfig の外部インターフェースを取得します
     * @return RemoteConfig オブジェクトを返します
     */
    public static RemoteConfig getRemoteConfig() {
        // This returns the externalInterface field of the shared RemoteConfigStorage.storage
        // instance, with no opt-in check. Each call reads whatever that field holds at that
        // moment.
        return RemoteConfigStorage.storage.externalInterface;
    }


    /*
     * ユーザープロパティ API
     */
    public static void setStringUserProfile(String profileName, String value) {
        // The custom profile setters follow one shape. Each checks opt-in, then calls setProfile
        // on the object from UserProfile.getUser(), using the caller's profile name as the key.
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored setStringUserProfile: end user opted out.");
            return;
        }
        UserProfile.getUser().setProfile(profileName, value);
    }


    public static void setIntUserProfile(String profileName, int value) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored setIntUserProfile: end user opted out.");
            return;
        }
        // The int is boxed into an Integer before it reaches setProfile; the double setter below
        // boxes into a Double in the same way.
        UserProfile.getUser().setProfile(profileName, Integer.valueOf(value));
    }


    public static void setDoubleUserProfile(String profileName, double value) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored setDoubleUserProfile: end user opted out.");
            return;
        }
        UserProfile.getUser().setProfile(profileName, Double.valueOf(value));
    }


    public static void setDateUserProfile(String profileName, Date value) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored setDateUserProfile: end user opted out.");
            return;
        }
        UserProfile.getUser().setProfile(profileName, value);
    }


    /**
     * The standard fields (gender, email, prefecture, birth date and age) use dedicated
     * UserProfile setters instead of setProfile with a caller-chosen name.
     */
    public static void setUserGender(UserProfileGender gender) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored setUserGender: end user opted out.");
            return;
        }
        UserProfile.getUser().setGender(gender);
    }


    public static void setUserEmailAddress(String emailAddress) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored setUserEmailAddress: end user opted out.");
            return;
        }
        UserProfile.getUser().setEmailAddress(emailAddress);
    }


    public static void setUserResidencePrefecture(UserProfilePrefecture residencePrefecture) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore setUserResidencePrefecture: end user opted out.");
            return;
        }
        UserProfile.getUser().setResidencePrefecture(residencePrefecture);
    }


    public static void setUserDateOfBirth(Date dateOfBirth) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore setUserDateOfBirth: end user opted out.");
            return;
        }
        UserProfile.getUser().setDateOfBirth(dateOfBirth);
    }


    public static void setUserAge(int age) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore setUserAge: end user opted out.");
            return;
        }
        UserProfile.getUser().setAge(age);
    }


    public static void onlySetIfAbsentStringUserProfile(String profileName, String value) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore onlySetIfAbsentStringUserProfile: end user opted out.");
            return;
        }
        // The trailing true is the only difference from setStringUserProfile, which uses the
        // two-argument setProfile. The other onlySetIfAbsent methods pass the same flag to their
        // setters.
        UserProfile.getUser().setProfile(profileName, value, true);
    }


    public static void onlySetIfAbsentIntUserProfile(String profileName, int value) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore onlySetIfAbsentIntUserProfile: end user opted out.");
            return;
        }
        // As in setIntUserProfile, the value is boxed before being passed, and the true flag is
        // appended.
        UserProfile.getUser().setProfile(profileName, Integer.valueOf(value), true);
    }


    public static void onlySetIfAbsentDoubleUserProfile(String profileName, double value) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore onlySetIfAbsentDoubleUserProfile: end user opted out.");
            return;
        }
        UserProfile.getUser().setProfile(profileName, Double.valueOf(value), true);
    }


    public static void onlySetIfAbsentDateUserProfile(String profileName, Date value) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore onlySetIfAbsentDateUserProfile: end user opted out.");
            return;
        }
        UserProfile.getUser().setProfile(profileName, value, true);
    }


    public static void incrementIntUserProfileBy(String profileName, int incrementAmount) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore incrementIntUserProfileBy: end user opted out.");
            return;
        }
        // Each of the four increment and decrement methods for custom profiles passes false as the
        // third argument.
        UserProfile.getUser().incrementIntProfile(profileName, incrementAmount, false);
    }


    public static void decrementIntUserProfileBy(String profileName, int decrementAmount) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore decrementIntUserProfileBy: end user opted out.");
            return;
        }
        UserProfile.getUser().decrementIntProfile(profileName, decrementAmount, false);
    }


    public static void incrementDoubleUserProfileBy(String profileName, double incrementAmount) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore incrementDoubleUserProfileBy: end user opted out.");
            return;
        }
        UserProfile.getUser().incrementDoubleProfile(profileName, incrementAmount, false);
    }


    public static void decrementDoubleUserProfileBy(String profileName, double decrementAmount) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore decrementDoubleUserProfileBy: end user opted out.");
            return;
        }
        UserProfile.getUser().decrementDoubleProfile(profileName, decrementAmount, false);
    }


    public static void onlySetIfAbsentUserGender(UserProfileGender gender) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore onlySetIfAbsentUserGender: end user opted out.");
            return;
        }
        // The standard-field counterparts of onlySetIfAbsent pass true to the same setter that the
        // plain standard setters call with a single argument.
        UserProfile.getUser().setGender(gender, true);
    }


    public static void onlySetIfAbsentUserEmailAddress(String emailAddress) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore onlySetIfAbsentUserEmailAddress: end user opted out.");
            return;
        }
        UserProfile.getUser().setEmailAddress(emailAddress, true);
    }


    public static void onlySetIfAbsentUserResidencePrefecture(UserProfilePrefecture residencePrefecture) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore onlySetIfAbsentUserResidencePrefecture: end user opted out.");
            return;
        }
        UserProfile.getUser().setResidencePrefecture(residencePrefecture, true);
    }


    public static void onlySetIfAbsentUserDateOfBirth(Date dateOfBirth) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore onlySetIfAbsentUserDateOfBirth: end user opted out.");
            return;
        }
        UserProfile.getUser().setDateOfBirth(dateOfBirth, true);
    }


    public static void onlySetIfAbsentUserAge(int age) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore onlySetIfAbsentUserAge: end user opted out.");
            return;
        }
        UserProfile.getUser().setAge(age, true);
    }


    public static void incrementUserAgeBy(int incrementAmount) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore incrementUserAgeBy: end user opted out.");
            return;
        }
        // Age has its own incrementAge and decrementAge, which take only the amount and no flag.
        UserProfile.getUser().incrementAge(incrementAmount);
    }


    public static void decrementUserAgeBy(int decrementAmount) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore decrementUserAgeBy: end user opted out.");
            return;
        }
        UserProfile.getUser().decrementAge(decrementAmount);
    }


    public static void deleteUserProfile(String profileName) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore deleteUserProfile: end user opted out.");
            return;
        }
        // Custom profiles are deleted by the caller's name through deleteProfile. Standard fields
        // below go through deleteStandardProfile with a fixed key.
        UserProfile.getUser().deleteProfile(profileName);
    }


    public static void deleteUserGender() {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore deleteUserGender: end user opted out.");
            return;
        }
        // The standard-field deletions pass fixed key strings that share the "___repro___" prefix;
        // each string has to stay exactly as written.
        UserProfile.getUser().deleteStandardProfile("___repro___gender");
    }


    public static void deleteUserEmailAddress() {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore deleteUserEmailAddress: end user opted out.");
            return;
        }
        UserProfile.getUser().deleteStandardProfile("___repro___email_address");
    }


    public static void deleteUserResidencePrefecture() {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore deleteUserResidencePrefecture: end user opted out.");
            return;
        }
        UserProfile.getUser().deleteStandardProfile("___repro___residence_prefecture");
    }


    public static void deleteUserDateOfBirth() {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore deleteUserDateOfBirth: end user opted out.");
            return;
        }
        UserProfile.getUser().deleteStandardProfile("___repro___date_of_birth");
    }

    public static void deleteUserAge() {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore deleteUserAge: end user opted out.");
            return;
        }
        UserProfile.getUser().deleteStandardProfile("___repro___age");
    }


    /*
     * トラッキング API
     */

    /**
     * カスタムイベントをトラックします。
     * @param eventName イベント名
     */
    public static void track(String eventName) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored track: end user opted out.");
            return;
        }
        // Only this single-argument overload rejects a null event name, logging a warning before
        // anything is sent.
        if (eventName == null) {
            Log.w("Ignored track: String was a null pointer");
            return;
        }

        // The event is sent with a null property map, which is typed through a local variable
        // before being passed.
        Map<String, Object> eventProperties = null;
        Stage.stage().tracker().trackCustomEvent(eventName, eventProperties);
    }

    /**
     * カスタムイベントをトラックします。
     * @param eventName イベント名
     * @param eventProperties イベントプロパティ
     */
    public static void track(String eventName, Map<String, Object> eventProperties) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored track: end user opted out.");
            return;
        }
        // Properties are forwarded as given, with no copying or checking at this level.
        Stage.stage().tracker().trackCustomEvent(eventName, eventProperties);
    }


    /*
     * 標準イベント: ユーザーが指定コンテンツのページを見た
     */
    public static void trackViewContent(String contentID, ViewContentProperties properties) {
        // This opt-out branch logs through L.Debug, while the other standard events use Log.v.
        if (!OptInStatus.isOptedIn()) {
            L.Debug("Ignored trackViewContent: end user opted out.");
            return;
        }
        // Each standard event is built by a StandardEventBundler method matching its kind and is
        // then passed to trackStandardEvent, so all per-event argument handling happens in the
        // bundler.
        StandardEventBundler.StandardEventBundle event = StandardEventBundler.bundleViewContent(contentID, properties);
        Stage.stage().tracker().trackStandardEvent(event);
    }


    /*
     * 標準イベント: ユーザーが検索をした
     */
    public static void trackSearch(SearchProperties properties) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored trackSearch: end user opted out.");
            return;
        }
        // The search event takes only its properties object, with no content ID.
        StandardEventBundler.StandardEventBundle event = StandardEventBundler.bundleSearch(properties);
        Stage.stage().tracker().trackStandardEvent(event);
    }


    /*
     * 標準イベント: ユーザーが指定商品・サービスを欲しいものリストなどに加えた
     */
    public static void trackAddToWishlist(AddToWishlistProperties properties) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored trackAddToWishlist: end user opted out.");
            return;
        }
        StandardEventBundler.StandardEventBundle event = StandardEventBundler.bundleAddToWishlist(properties);
        Stage.stage().tracker().trackStandardEvent(event);
    }


    /*
     * 標準イベント: ユーザーが指定商品・サービスをカートに加えた
     */
    public static void trackAddToCart(String contentID, AddToCartProperties properties) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored trackAddToCart: end user opted out.");
            return;
        }
        // Add-to-cart, like view-content and purchase, also takes a content ID alongside the
        // properties.
        StandardEventBundler.StandardEventBundle event = StandardEventBundler.bundleAddToCart(contentID, properties);
        Stage.stage().tracker().trackStandardEvent(event);
    }


    /*
     * 標準イベント: 購入プロセスを開始
     */
    public static void trackInitiateCheckout(InitiateCheckoutProperties properties) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored trackInitiateCheckout: end user opted out.");
            return;
        }
        StandardEventBundler.StandardEventBundle event = StandardEventBundler.bundleInitiateCheckout(properties);
        Stage.stage().tracker().trackStandardEvent(event);
    }


    /*
     * 標準イベント: 決済情報を入力
     */
    public static void trackAddPaymentInfo(AddPaymentInfoProperties properties) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored trackAddPaymentInfo: end user opted out.");
            return;
        }
        StandardEventBundler.StandardEventBundle event = StandardEventBundler.bundleAddPaymentInfo(properties);
        Stage.stage().tracker().trackStandardEvent(event);
    }


    /*
     * 標準イベント: ユーザーが指定商品・サービスを購入
     */
    public static void trackPurchase(String contentID, double priceAmount, String priceCurrencyCode, PurchaseProperties properties) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored trackPurchase: end user opted out.");
            return;
        }
        // A purchase also carries the price amount and the currency code as separate arguments,
        // next to the content ID and the properties.
        StandardEventBundler.StandardEventBundle event = StandardEventBundler.bundlePurchase(contentID, priceAmount, priceCurrencyCode, properties);
        Stage.stage().tracker().trackStandardEvent(event);
    }


    /*
     * 標準イベント: ユーザーが指定商品・サービスをシェアした
     */
    public static void trackShare(ShareProperties properties) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored trackShare: end user opted out.");
            return;
        }
        StandardEventBundler.StandardEventBundle event = StandardEventBundler.bundleShare(properties);
        Stage.stage().tracker().trackStandardEvent(event);
    }


    /*
     * 標準イベント: ユーザーが登録フォームなどを完了した
     */
    public static void trackCompleteRegistration(CompleteRegistrationProperties properties) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored trackCompleteRegistration: end user opted out.");
            return;
        }
        StandardEventBundler.StandardEventBundle event = StandardEventBundler.bundleCompleteRegistration(properties);
        Stage.stage().tracker().trackStandardEvent(event);
    }


    /*
     * 標準イベント: ユーザーがリードを獲得した
     */
    public static void trackLead(LeadProperties properties) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored trackLead: end user opted out.");
            return;
        }
        StandardEventBundler.StandardEventBundle event = StandardEventBundler.bundleLead(properties);
        Stage.stage().tracker().trackStandardEvent(event);
    }


    /*
     * WebView Tracking API
     */

    /**
     * Repro SDK が WebView でのリクエストを捕捉するよう、WebView に WebViewTracker を設定します。
     * @param webView WebView のインスタンス
     * @param customWebViewClient WebViewTracker に渡す WebViewClient
     */
    public static void startWebViewTracking(final WebView webView, WebViewClient customWebViewClient) {
        // WebView tracking is not gated by opt-in. Only a null WebView is rejected.
        if (webView == null) {
            Log.e("startWebViewTracking: argument 'webView' can't be null");
            return;
        }

        // The caller's client is handed to the WebViewTracker constructor, and the tracker becomes
        // the WebView's client, replacing whichever client was set before. An app that needs its
        // own client should therefore pass it here instead of setting it directly.
        WebViewTracker wvt = new WebViewTracker(customWebViewClient);
        webView.setWebViewClient(wvt);
    }


    /*
     * Push Notification API
     */

    /**
     * プッシュトークンを取得し、取得できたら Repro に送信します。
     */
    public static void enablePushNotification() {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored enablePushNotification: end user opted out.");
            return;
        }

        // The token is received in the callback's didRegistered method, which sends it to the
        // chunk uploader through the same path as setPushRegistrationID. No opt-in check runs
        // inside the callback.
        PushNotification.getPushRegistrationId(new PushNotification.Callback() {
            @Override
            public void didRegistered(String registrationId) {
                Stage.stage().chunkUploader().pushDeviceTokenWasSetTo(registrationId);
            }
        });
    }


    /**
     * プッシュトークンを設定します。
     * @param registrationID プッシュトークン
     */
    public static void setPushRegistrationID(String registrationID) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored setPushRegistrationID: end user opted out.");
            return;
        }
        // A token obtained by the app itself takes the same route as one delivered to
        // enablePushNotification's callback.
        Stage.stage().chunkUploader().pushDeviceTokenWasSetTo(registrationID);
    }


    /**
     * プッシュ通知が開かれた場合に trackNotificationOpened を呼び出してください。
     * @param notificationID Repro プッシュ通知 ID
     */
    public static void trackNotificationOpened(String notificationID) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored trackNotificationOpened: end user opted out.");
            return;
        }
        // The opened notification is recorded using the application from Utils.getApplication().
        PushNotification.trackNotificationOpened(Utils.getApplication(), notificationID);
    }


    /**
     * SDK のログレベルを設定します。
     * @param logLevel ログレベル
     */
    public static void setLogLevel(int logLevel) {
        // The log level can be changed regardless of the opt-in state, and the change goes
        // straight to the Stage's logger.
        Stage.stage().logger().setLogLevel(logLevel);
    }


    /**
     * In-App Messages を表示出来るようにします。
     *
     * @param activity 使用されません
     * @deprecated activity 引数は無視されます。引数なしの enableInAppMessagesOnForegroundTransition() を使用してください。
     */
    @Deprecated
    public static void enableInAppMessagesOnForegroundTransition(Activity activity) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored enableInAppMessagesOnForegroundTransition(): end user opted out.");
            return;
        }
        // The activity is ignored. A non-null one only triggers a debug note before the call is
        // delegated to the no-argument overload, which checks opt-in again.
        if (activity != null) {
            L.Debug("Since Repro version 5.24.0, the activity parameter in "+
                    "Repro.enableInAppMessagesOnForegroundTransition() is ignored. In-App Messages are always "+
                    "presented on the top most activity.");
        }
        enableInAppMessagesOnForegroundTransition();
    }


    /**
     * In-App Messages を表示出来るようにします。
     */
    public static void enableInAppMessagesOnForegroundTransition() {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored enableInAppMessagesOnForegroundTransition(): end user opted out.");
            return;
        }
        // A null activity is passed on purpose, matching the rule that messages appear on the
        // top-most activity.
        Stage.stage().inAppMsg().enableInAppMessagesOnForegroundTransition(null);
    }


    /**
     * In-App Messages の表示を無効化します。
     */
    public static void disableInAppMessagesOnForegroundTransition() {
        L.Info("Disable in-app messages on foreground transition.");
        // Disabling is not gated by opt-in, so an opted-out app can still switch in-app messages
        // off. It works by setting an override on the in-app messaging component.
        Stage.stage().inAppMsg().setCustomerDoNotPresentOverride();
    }


    /**
     * 受け取ったプッシュ通知をアプリ側で処理すべきかを判断します。
     *
     * @param context Application Context
     * @param notification プッシュ通知
     * @return Repro が処理しないプッシュ通知の場合は true
     */
    public static boolean applicationShouldHandlePushNotification(Context context, Bundle notification) {
        // The result is the negation of the receiver's own check: true means the SDK will not
        // handle this notification, so the app should. The context parameter is unused in both
        // overloads.
        return !ReproReceiver.shouldHandlePushNotification(notification);
    }

    public static boolean applicationShouldHandlePushNotification(Context context, Map<String, String> notification) {
        return !ReproReceiver.shouldHandlePushNotification(notification);
    }


    public static boolean isAlreadyReceivedPushNotification(Context context, Bundle notification) {
        // Unlike the method above, this check passes the context through to ReproReceiver.
        return ReproReceiver.isAlreadyReceivedPushNotification(context, notification);
    }

    public static boolean isAlreadyReceivedPushNotification(Context context, Map<String, String> notification) {
        return ReproReceiver.isAlreadyReceivedPushNotification(context, notification);
    }


    /**
     * プッシュ通知を受信済みとして SDK に記録します。
     * @param context アプリケーションコンテキスト
     * @param notification プッシュ通知の Bundle オブジェクト
     */
    public static void markPushNotificationReceived(Context context, Bundle notification) {
        // Both overloads mark the notification as received with no opt-in check, so duplicate
        // detection through isAlreadyReceivedPushNotification can still work.
        ReproReceiver.markPushNotificationReceived(context, notification);
    }

    public static void markPushNotificationReceived(Context context, Map<String, String> notification) {
        ReproReceiver.markPushNotificationReceived(context, notification);
    }


    /**
     * オプトインステータスを明示的に設定します
     *
     * @param enable true ならばオプトイン
     */
    public static void optIn(boolean enable) {
        // This sets the state that the gated methods read on each call; only calls made afterwards
        // see the new value.
        OptInStatus.setOptedIn(enable);
    }


    /**
     * ニュースフィードを取得します。
     * @param fetchLimit 取得件数
     * @return 取得したエントリーのリスト
     * @throws IOException io エラー
     * @throws RuntimeException サーバー側エラー
     */
    public static List<NewsFeedEntry> getNewsFeeds(int fetchLimit) throws IOException, RuntimeException {
        // The shorter overloads fill in defaults: the PushNotification campaign type, and no
        // offset, expressed as a null Long.
        return getNewsFeedsImpl(fetchLimit, null, NewsFeedCampaignType.PushNotification);
    }


    /**
     * ニュースフィードを取得します。
     * @param fetchLimit 取得件数
     * @param campaignType キャンペーンタイプ {@link NewsFeedCampaignType}
     * @return 取得したエントリーのリスト
     * @throws IOException io エラー
     * @throws RuntimeException サーバー側エラー
     */
    public static List<NewsFeedEntry> getNewsFeeds(int fetchLimit, NewsFeedCampaignType campaignType) throws IOException, RuntimeException {
        return getNewsFeedsImpl(fetchLimit, null, campaignType);
    }


    /**
     * ニュースフィードを取得します。
     * @param fetchLimit 取得件数
     * @param offsetId 取得開始位置の ID
     * @return 取得したエントリーのリスト
     * @throws IOException io エラー
     * @throws RuntimeException サーバー側エラー
     */
    public static List<NewsFeedEntry> getNewsFeeds(int fetchLimit, long offsetId) throws IOException, RuntimeException {
        // The primitive offset is autoboxed into a Long. Only the overloads without an offset
        // produce the null "no offset" value.
        return getNewsFeedsImpl(fetchLimit, offsetId, NewsFeedCampaignType.PushNotification);
    }


    /**
     * ニュースフィードを取得します。
     * @param fetchLimit 取得件数
     * @param offsetId 取得開始位置の ID
     * @param campaignType キャンペーンタイプ {@link NewsFeedCampaignType}
     * @return 取得したエントリーのリスト
     * @throws IOException io エラー
     * @throws RuntimeException サーバー側エラー
     */
    public static List<NewsFeedEntry> getNewsFeeds(int fetchLimit, long offsetId, NewsFeedCampaignType campaignType) throws IOException, RuntimeException {
        return getNewsFeedsImpl(fetchLimit, offsetId, campaignType);
    }


    /**
     * @param fetchLimit 取得件数
     * @param offsetId 取得開始位置の ID（指定しない場合は null）
     * @param campaignType キャンペーンタイプ
     * @return 取得したエントリーのリスト
     * @throws IOException io エラー
     * @throws RuntimeException サーバー側エラー
     */
    private static List<NewsFeedEntry> getNewsFeedsImpl(
            int fetchLimit,
            Long offsetId,
            NewsFeedCampaignType campaignType) throws IOException, RuntimeException {

        // Every call builds a fresh task and request, so nothing is cached between fetches. There
        // is no opt-in check, and exceptions from the request reach the caller unchanged.
        NewsFeedAPIRequestTask requestTask = new NewsFeedAPIRequestTask();
        NewsFeedAPIRequest request = new NewsFeedAPIRequest(requestTask);

        return request.getNewsFeeds(fetchLimit, offsetId, campaignType);
    }


    /**
     * ニュースフィードの状態を更新します。
     * @param entries 更新するエントリーのリスト
     * @throws IOException io error
     * @throws RuntimeException サーバー側エラー
     */
    @TargetApi(11)
    public static void updateNewsFeeds(List<NewsFeedEntry> entries) throws IOException, RuntimeException {
        // Updates use the same one-off request construction as getNewsFeedsImpl, and any thrown
        // exception propagates to the caller.
        NewsFeedAPIRequestTask requestTask = new NewsFeedAPIRequestTask();
        NewsFeedAPIRequest request = new NewsFeedAPIRequest(requestTask);
        request.updateNewsFeeds(entries);
    }


    /*
     * Universal Links
     */
    public interface OpenUrlCallback {
        /**
         * @param url Opened URL
         */
        void onOpened(Uri url);
    }

    /**
     * ユニバーサルリンクを開くフィルター条件（正規表現）を追加します。
     * @param regex 正規表現
     */
    public static void addOpenUrlFilterRegEx(final String regex) {
        // The pattern is added to the process-wide UniversalLinkVolatileStorage singleton, so
        // filters accumulate across calls.
        UniversalLinkVolatileStorage.getInstance().addOpenUrlFilterPattern(regex);
    }


    /**
     * Universal Links の動作時に呼び出されるコールバックを指定します。
     * @param callback コールバックを実装したオブジェクト
     */
    public static void setOpenUrlCallback(final OpenUrlCallback callback) {
        // The callback is stored first, and then any pending link is consumed. The pending bundle
        // is cleared before the callback runs, so a callback that calls setOpenUrlCallback again
        // does not receive the same link twice.
        UniversalLinkVolatileStorage.getInstance().setOpenUrlCallback(callback);
        // If a universal link is pending, execute the callback immediately.
        Bundle bundle = UniversalLinkVolatileStorage.getInstance().getLastOpenedUniversalLinkBundle();
        if (bundle != null) {
            Log.d("Resume execution of a pending universal link");
            final String rprKeyUrl = "rpr_url";
            // The opened URL is read from the "rpr_url" entry of the stored bundle and parsed into
            // a Uri for the callback.
            String openedUrl = bundle.getString(rprKeyUrl);
            UniversalLinkVolatileStorage.getInstance().setLastOpenedUniversalLinkBundle(null);
            callback.onOpened(Uri.parse(openedUrl));
        }
    }

    ///
    // LINE ID
    ///

    /**
     * LINEのUserIDとChannelIDを登録します。
     *
     * @param userId    LINEのUserID
     * @param channelId LINEのChannelID
     */
    public static void linkLineID(String userId, String channelId) {
        // Linking and unlinking an ID are both gated by opt-in and pass the user and channel IDs
        // unchanged to LineIdManager.
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore linkLineID: end user opted out.");
            return;
        }
        LineIdManager.linkLineID(userId, channelId);
    }

    /**
     * LINEのUserIDとChannelIDの紐付けを解除します。
     *
     * @param userId    LINEのUserID
     * @param channelId LINEのChannelID
     */
    public static void unlinkLineID(String userId, String channelId) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore unlinkLineID: end user opted out.");
            return;
        }
        LineIdManager.unlinkLineID(userId, channelId);
    }

    ///
    // Email
    ///

    /**
     * アプリログインしたユーザーIDとメールチャネルIDの紐付けをします。
     *
     * @param channelId メールチャネルID
     */
    public static void subscribeEmailChannel(long channelId) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore subscribeEmailChannel: end user opted out.");
            return;
        }

        // Channel IDs must be positive; for example, 0 or -5 is logged as an error and nothing is
        // tracked.
        if (channelId <= 0) {
            Log.e("subscribeEmailChannel: channel ID must be a positive number");
            return;
        }

        // Subscribing also requires a user ID set earlier through setUserID, with an empty result
        // treated as "not set". unsubscribeEmailChannel below checks only the channel ID.
        String userId = UserAnnotation.getCurrentUserAnnotationWithLoadingFromUserProfile(Utils.getApplication());
        if (userId.isEmpty()) {
            Log.w("subscribeEmailChannel: Unable to subscribe Channel ID because the User ID has not been set." +
                    " Please call Repro.setUserID() before using Repro.subscribeEmailChannel().");
            return;
        }

        Stage.stage().tracker().trackInternalSubscribeEmailChannel(channelId);
    }

    /**
     * アプリログインしたユーザーIDとメールチャネルIDの紐付けを解除します。
     *
     * @param channelId メールチャネルID
     */
    public static void unsubscribeEmailChannel(long channelId) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore unsubscribeEmailChannel: end user opted out.");
            return;
        }

        if (channelId <= 0) {
            Log.e("unsubscribeEmailChannel: channel ID must be a positive number");
            return;
        }

        // Unsubscribing is tracked as an internal event and needs only an opted-in user and a
        // positive channel ID.
        Stage.stage().tracker().trackInternalUnsubscribeEmailChannel(channelId);
    }

    /**
     * 使用されたDeeplinkを計測します。
     * イベント名を取り出すクエリパラメータのキーはメタデータで変更できます。
     *
     * @param application Application
     * @param deeplinkUri アプリがDeeplinkで起動された時のURI
     */
    public static void deepLinkReceived(Application application, Uri deeplinkUri) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored deepLinkReceived: end user opted out.");
            return;
        }

        if (deeplinkUri == null) {
            L.Warn("deeplink uri is null.");
            return;
        }

        // This is the default query parameter that names the event. A non-empty manifest meta-data
        // value under "io.repro.android.RPRDeepLinkCustomParamKey" replaces it.
        String eventName = "reproEventKey";

        try {
            // GET_META_DATA is needed for metaData to be filled in. metaData can still be null
            // when the manifest declares none, which the null check below handles.
            ApplicationInfo appInfo = application.getPackageManager().getApplicationInfo(
                    application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            Object customParam = null;

            if (bundle != null) {
                customParam = bundle.get("io.repro.android.RPRDeepLinkCustomParamKey");
            }
            if (customParam != null && !customParam.toString().isEmpty()) {
                eventName = customParam.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the method keeps the default key and carries on rather
            // than aborting.
            Log.e("failed to get Metadata");
        }

        L.Debug("deepLinkReceived set eventKey: " + eventName);

        String eventNameStr = deeplinkUri.getQueryParameter(eventName);
        if (eventNameStr == null || eventNameStr.isEmpty()) {
            L.Warn("eventName cannot be an empty string.");
            return;
        }

        // The property map may be null, in which case the event is tracked without properties.
        Map<String, Object> eventProperty = parseDeepLinkEventProperties(deeplinkUri);

        if (eventProperty != null) {
            L.Debug("deepLinkReceived set eventProperties: " + eventProperty.toString());
        }

        Stage.stage().tracker().trackReceivedDeeplinkUrlEvent(eventNameStr, eventProperty);
    }

    /**
     * The parser reads properties from the URI in two forms. The JSON parameter takes precedence:
     * when present and non-empty, its result is final, even if it is invalid or empty, and the
     * key/value pair parameters are then never read.
     */
    private static Map<String, Object> parseDeepLinkEventProperties(Uri deeplinkUri) {

        String rawJson = deeplinkUri.getQueryParameter("reproEventPropertyJson");
        if (rawJson != null && !rawJson.isEmpty()) {
            try {
                JSONObject json = new JSONObject(rawJson);
                Map<String, Object> dest = new HashMap<>();
                for (Iterator<String> keyIterator = json.keys(); keyIterator.hasNext(); ) {
                    String key = keyIterator.next();
                    Object value = json.get(key);
                    // Only string and numeric values are kept; booleans, nested objects, arrays
                    // and JSON null are dropped. For example, {"a":"x","b":2,"c":true} becomes
                    // {a=x, b=2}.
                    if (value instanceof String || value instanceof Number) {
                        // support string & number type value
                        dest.put(key, value);
                    }
                }
                // An empty map is turned into null, so a JSON object with no usable values behaves
                // like having no properties.
                return dest.isEmpty() ? null : dest;
            } catch (JSONException e) {
                L.Warn("reproEventPropertyJson is not valid JSON: " + rawJson);
                return null;
            }
        }

        // This is the fallback single-pair form. The name must be non-empty, while the value may
        // be empty: reproEventPropertyKey=plan&reproEventPropertyValue=gold gives {plan=gold}.
        String propertyName = deeplinkUri.getQueryParameter("reproEventPropertyKey");
        String property = deeplinkUri.getQueryParameter("reproEventPropertyValue");

        if (propertyName != null && !propertyName.isEmpty() && property != null) {
            Map<String, Object> dest = new HashMap<>();
            dest.put(propertyName, property);
            return dest;
        }

        // Null is returned when neither form yields a property.
        return null;
    }

    ///
    // For sub-SDK
    ///

    /**
     * サブ SDK から実行時の情報を受け取ります。
     *
     * @param runtimeValuesMap サブ SDK から連携されるパラメータ
     */
    private static void _passRuntimeValues(Map<String, Object> runtimeValuesMap) {
        // A null or empty map is ignored with a debug log. Any other map goes to SubSDKUtils
        // unchanged.
        if (runtimeValuesMap == null || runtimeValuesMap.size() == 0) {
            Log.d("_passRuntimeValues received null or empty values");
            return;
        }
        SubSDKUtils.setPlatformSpecificRuntimeValues(runtimeValuesMap);
    }

    /*
      WebView Tracking API (JavaScript Based)
     */

    /**
     * サブ SDK から WebView のリクエスト URL を受け取り、Repro の WebView トラッキング用 URL であれば処理します。
     * @param webRequestUrl WebView で得られた request URL 文字列
     * @return Repro の WebView トラッキング用 URL として処理した場合に true
     */
    public static boolean _webviewJavaScriptOpenUrlHandler(String webRequestUrl) {
        // A return of false hands the URL back to the caller, both for null and for URLs that are
        // not the JavaScript tracking form. A return of true means the URL was consumed.
        if (webRequestUrl == null) {
            Log.e("_webviewJavaScriptOpenUrlHandler received null URL");
            return false;
        }

        // The string is parsed once, and the same Uri is used both for the check and for the
        // evaluation below.
        Uri webRequestUri = Uri.parse(webRequestUrl);
        if (! WebViewTracker.isReproJavaScriptWebViewTrackingUrl(webRequestUri)) {
            return false;
        }

        Log.v("Received WebView request URL via Sub-SDK interface: " + webRequestUri);
        // Evaluation is done by WebViewTracker's static method, with no opt-in check at this
        // level.
        WebViewTracker.actualParseAndEvaluateReproWebViewUrl(webRequestUri);

        return true;
    }
}
