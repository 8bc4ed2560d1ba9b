/*
 * Receives push broadcasts and handles only those carrying the rpr_body key whose repro ID has not
 * been seen before. It stores that ID, then builds and posts a notification. Title, text, icons,
 * sound, accent color and picture come first from the payload, then from manifest meta-data, then
 * from fixed defaults. On Jelly Bean and above, a picture URL starts an asynchronous download
 * whose callback picks the big-picture or big-text layout. The nested ReceivedNotificationIDs
 * class keeps the latest 100 IDs in shared preferences, and the package-level check and mark
 * helpers also accept a Map for callers that hold string pairs.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import io.repro.android.notification.IntentHandler;
import io.repro.android.util.ImageLoader;
import io.repro.android.util.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The system creates the receiver through the public no-argument constructor, which also sets up
 * the random source for notification identifiers.
 */
public class ReproReceiver extends BroadcastReceiver {
    /**
     * メッセージID（開封測定用）を格納するBundleのキー。
     * notification_idキーの値がnullなら開封測定用送信が行われていないことになる
     */
    public static final String NOTIFICATION_ID_KEY = "repro";
    /**
     * Broadcast Intentに含まれるBundleにおける開封ページ情報のキー
     *
     */
    public static final String URL_BUNDLE_KEY = "rpr_url";

    private static final String TITLE_BUNDLE_KEY = "rpr_title";
    /**
     * The presence of this key alone marks a push as one this receiver handles, and its value
     * becomes the notification text.
     */
    private static final String TEXT_BUNDLE_KEY = "rpr_body";
    private static final String SMALL_ICON_BUNDLE_KEY = "rpr_icon";
    private static final String SOUND_BUNDLE_KEY = "rpr_sound";
    /**
     * The value is a JSON string whose type and url fields are read with the two keys below;
     * getBigPictureUrl does the parsing.
     */
    private static final String BIG_PICTURE_STYLE_BUNDLE_KEY = "rpr_picture";
    private static final String EXTENDED_STYLE_MEDIA_URL_BUNDLE_KEY = "url";
    private static final String EXTENDED_STYLE_MEDIA_TYPE_BUNDLE_KEY = "type";

    /**
     * These manifest meta-data names are read through Utils when the payload gives no value; the
     * small-icon entry is only consulted on Lollipop and above.
     */
    private static final String SMALL_ICON_METADATA_KEY = "io.repro.android.PushNotification.SmallIcon";
    private static final String ACCENT_COLOR_METADATA_KEY = "io.repro.android.PushNotification.AccentColor";
    private static final String CHANNEL_ID_METADATA_KEY = "io.repro.android.PushNotification.ChannelId";
    private static final String CHANNEL_NAME_METADATA_KEY = "io.repro.android.PushNotification.ChannelName";
    private static final String CHANNEL_DESCRIPTION_METADATA_KEY = "io.repro.android.PushNotification.ChannelDescription";
    private static final String SHOW_BADGE_METADATA_KEY = "io.repro.android.PushNotification.ShowBadge";

    /**
     * The downloaded picture is scaled to this width after conversion to pixels, and
     * calculateScaledBounds with FIT_TO_WIDTH_SCALE works out the height.
     */
    private static final int BIG_PICTURE_VIEW_WIDTH_DP = 450;
    /**
     * The alternation is matched case-insensitively against the whole media type, so "PNG" passes
     * but "image/png" fails because matches() needs a full match.
     */
    private static final String BIG_PICTURE_IMAGE_FORMAT = "jpg|jpeg|png|gif";

    /**
     * Every channel that createOrUpdateChannelIfNeeded builds gets this importance.
     */
    private static final int NOTIFICATION_CHANNEL_IMPORTANCE = 3;
    private static final boolean DEFAULT_SHOW_BADGE = true;

    /**
     * This random source supplies each notification's identifier, which serves as both the
     * PendingIntent request code and the notify ID, so successive pushes don't replace one
     * another.
     */
    private final Random mRandom;

    public ReproReceiver() {
        super();
        mRandom = new Random();
    }

    /**
     * Repro Push通知をアプリで処理すべきか判定
     *
     * @deprecated will be deprecated. use Repro.applicationShouldHandlePushNotification(Context, Bundle)
     *             instead.
     * @return 引数のIntentがRepro Push通知ならtrue、違うならfalseを返す
     */
    @Deprecated
    public static boolean canHandlePushNotification(Context context, Intent intent) {
        Log.w("io.repro.android.ReproReceiver.canHandlePushNotification(Context, Intent) will be deprecated." +
                " Use Repro.applicationShouldHandlePushNotification(Context, Bundle) instead.");
        // This is the same test as shouldHandlePushNotification(Bundle) but also needs a non-null
        // context, which is otherwise unused.
        if(context != null && intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null && bundle.containsKey(TEXT_BUNDLE_KEY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the key's presence is checked, so a null or empty body value still counts as a handled
     * push.
     */
    static boolean shouldHandlePushNotification(Bundle bundle) {
        if (bundle != null && bundle.containsKey(TEXT_BUNDLE_KEY)) {
            return true;
        }
        return false;
    }

    /**
     * The Map variant applies the same presence test for callers that receive the payload as
     * string pairs.
     */
    static boolean shouldHandlePushNotification(Map<String, String> data) {
        if (data != null && data.containsKey(TEXT_BUNDLE_KEY)) {
            return true;
        }
        return false;
    }

    /**
     * A payload without the repro ID key is never treated as a duplicate, so it is shown on every
     * delivery.
     */
    static boolean isAlreadyReceivedPushNotification(Context context, Bundle bundle) {
        if (bundle != null && bundle.containsKey(NOTIFICATION_ID_KEY)) {
            String notificationID = bundle.getString(NOTIFICATION_ID_KEY);
            if (ReceivedNotificationIDs.isAlreadyReceived(context, notificationID)) {
                return true;
            }
        }
        return false;
    }

    static boolean isAlreadyReceivedPushNotification(Context context, Map<String, String> data) {
        if (data != null && data.containsKey(NOTIFICATION_ID_KEY)) {
            String notificationID = data.get(NOTIFICATION_ID_KEY);
            if (ReceivedNotificationIDs.isAlreadyReceived(context, notificationID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This records the ID so later duplicate checks return true, and a payload without the key
     * records nothing. A key present with a null value reaches markReceived's null branch.
     */
    static void markPushNotificationReceived(Context context, Bundle bundle) {
        if (bundle != null && bundle.containsKey(NOTIFICATION_ID_KEY)) {
            String notificationID = bundle.getString(NOTIFICATION_ID_KEY);
            ReceivedNotificationIDs.markReceived(context, notificationID);
        }
    }

    static void markPushNotificationReceived(Context context, Map<String, String> data) {
        if (data != null && data.containsKey(NOTIFICATION_ID_KEY)) {
            String notificationID = data.get(NOTIFICATION_ID_KEY);
            ReceivedNotificationIDs.markReceived(context, notificationID);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(context == null || intent == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Log.v("Ignore push notification: bundle is null");
            return;
        }
        // Check whether should handle this push notification
        if (!shouldHandlePushNotification(bundle)) {
            Log.v("Ignore push notification: " + bundle.toString());
            return;
        }

        // The duplicate check must precede marking; if the order were reversed, every push would
        // look already received.
        if (isAlreadyReceivedPushNotification(context, bundle)) {
            Log.v("Ignore push notification: already received: " + bundle.toString());
            return;
        }

        // The ID is stored before the notification is built, so a repeat delivery arriving while
        // the picture is still downloading is already rejected.
        Log.v("Mark push notification as received: " + bundle.toString());
        markPushNotificationReceived(context, bundle);
        handlePushNotification(context, bundle);
    }

    @TargetApi(11)
    private void handlePushNotification(final Context context, final Bundle bundle) {
        /**
         * REMARKS: Notificationを出す
         */
        final int identifier = mRandom.nextInt();
        // The full payload is put on the tap intent, so IntentHandler receives the same extras,
        // including the repro ID and rpr_url.
        Intent intent = new Intent(context, IntentHandler.class);
        intent.putExtras(bundle);
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE is only passed from API 23, where the flag exists. Using the random
        // identifier as the request code keeps each notification's PendingIntent distinct, so one
        // tap never delivers another push's extras.
        if (Build.VERSION.SDK_INT >= 23) {
            pendingIntent = PendingIntent.getActivity(context, identifier, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, identifier, intent, 0);
        }

        // These base fields are shared by all three display paths; each show method adds its style
        // and then builds from this same builder.
        final Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(getTitle(context, bundle))
                .setContentText(getText(context, bundle))
                .setSmallIcon(getSmallIcon(context, bundle))
                .setLargeIcon(getLargeIcon(context, bundle))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // A channel is used only when the app targets O or later and the device runs O or later.
        // The channel is created or updated on every push before its ID is set on the builder.
        if (Utils.getApplicationTargetSDKVersion(context) >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createOrUpdateChannelIfNeeded(context);
            builder.setChannelId(getChannelId(context));
        }

        // A URL exists only when rpr_picture holds valid JSON with an image type and a url;
        // otherwise this is null and the text-only paths run.
        final String bigPictureUrl = getBigPictureUrl(context, bundle);
        // With a URL, posting waits for the download, and any download or scaling failure falls
        // back to the big-text layout so a notification still appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && bigPictureUrl != null) {
            getBigPicture(context, bigPictureUrl, new DownloadCallback() {
                @Override
                public void onSuccess(Bitmap bigPicture) {
                    showBigPictureStyleNotification(builder, context, bundle, identifier, bigPicture);
                }

                @Override
                public void onError(Throwable t) {
                    showBigTextStyleNotification(builder, context, bundle, identifier);
                }
            });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            showBigTextStyleNotification(builder, context, bundle, identifier);
        } else {
            // Below Jelly Bean no expanded style is set, so only the base fields are shown.
            showPlainStyleNotification(builder, context, bundle, identifier);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showPlainStyleNotification(Notification.Builder builder, Context context, Bundle bundle, int identifier) {
        // The builder produces the notification first, and color and sound are then written
        // directly onto the built object.
        Notification notification = builder.getNotification();
        setColorAndSound(notification, context, bundle);
        notify(notification, context, bundle, identifier);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showBigPictureStyleNotification(Notification.Builder builder, Context context, Bundle bundle, int identifier, Bitmap bigPicture) {
        // The expanded picture view repeats the collapsed title, with the body text as its summary
        // line.
        setBigPictureStyle(builder, bigPicture, getTitle(context, bundle), getText(context, bundle));
        Notification notification = builder.getNotification();
        setColorAndSound(notification, context, bundle);
        notify(notification, context, bundle, identifier);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showBigTextStyleNotification(Notification.Builder builder, Context context, Bundle bundle, int identifier) {
        // The expanded view shows the full body text, which the collapsed one-line content may cut
        // short.
        setBigTextStyle(builder, getTitle(context, bundle), getText(context, bundle));
        Notification notification = builder.getNotification();
        setColorAndSound(notification, context, bundle);
        notify(notification, context, bundle, identifier);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setColorAndSound(Notification notification, Context context, Bundle bundle) {
        // The accent color is set only on Lollipop and above; a 0 from the default is written
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = getAccentColor(context, bundle);
            notification.color = color;
        }

        // A sound found by name is played through an android.resource URI ending in "/raw/" plus
        // its numeric resource ID. When no name is given or the name doesn't resolve, the system
        // default sound is added to the defaults flags instead.
        int sound = getSound(context, bundle);
        if (sound != 0) {
            notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
        } else {
            // add default sound
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void notify(Notification notification, Context context, Bundle bundle, int identifier) {
        // The tag and identifier together name the posted entry; because the identifier is random,
        // each push adds a new entry rather than replacing one.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(getNotificationTag(bundle), identifier, notification);
    }

    /**
     * For example, ID "abc" gives the tag "repro-abc". Without an ID every notification shares the
     * tag "repro" and only the random identifier tells them apart.
     */
    private static String getNotificationTag(Bundle bundle) {
        String notificationID = bundle.getString(ReproReceiver.NOTIFICATION_ID_KEY);
        if (notificationID != null) {
            return "repro-" + notificationID;
        } else {
            return "repro";
        }
    }

    /**
     * 通知のタイトルを返す
     */
    private static String getTitle(Context context, Bundle bundle) {
        // A present key returns its value even when that value is null; only an absent key falls
        // back to the application label.
        if (bundle.containsKey(TITLE_BUNDLE_KEY)) {
            return bundle.getString(TITLE_BUNDLE_KEY);
        }
        return getDefaultTitle(context);
    }

    /**
     * 通知の本文を返す
     */
    private static String getText(Context context, Bundle bundle) {
        // The empty fallback is never reached from onReceive, because that path requires rpr_body
        // to be present.
        if (bundle.containsKey(TEXT_BUNDLE_KEY)) {
            return bundle.getString(TEXT_BUNDLE_KEY);
        }
        return getDefaultText(context);
    }

    /**
     * 通知の小アイコンのリソースIDを返す
     */
    @SuppressWarnings("deprecation")
    private static int getSmallIcon(Context context, Bundle bundle) {
        // The lookup order is a drawable named in the payload, then the meta-data icon (Lollipop
        // and above), then the app icon. A name that resolves to ID 0 drops through to the next
        // step.
        if (bundle.containsKey(SMALL_ICON_BUNDLE_KEY)) {
            String drawableName = bundle.getString(SMALL_ICON_BUNDLE_KEY);
            if (drawableName != null && !drawableName.isEmpty()) {
                int resourceId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
                if (resourceId != 0) {
                    return resourceId;
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int resourceId = Utils.getResourceIdFromMetaData(context, SMALL_ICON_METADATA_KEY,  0);
            if (resourceId != 0) {
                return resourceId;
            }
        }

        return getDefaultSmallIcon(context);
    }

    /**
     * 通知の大アイコンを返す
     * @return 通知の大アイコンの画像を設定したい場合はBitmapを、大アイコンを表示したくない場合はnullを返す
     */
    @SuppressWarnings("deprecation")
    private static Bitmap getLargeIcon(Context context, Bundle bundle) {
        // This always returns null through getDefaultLargeIcon, so no large icon is set and the
        // bundle is not read.
        return getDefaultLargeIcon(context);
    }

    /**
     * 通知のアクセントカラーを返す
     * メタデータで指定されたカラーリソースがあればそのカラーを、なければデフォルト値を返す。
     */
    private static int getAccentColor(Context context, Bundle bundle) {
        // The meta-data holds a color resource ID, which is resolved to a color value; with none
        // set, 0 is returned.
        int resourceId =  Utils.getResourceIdFromMetaData(context, ACCENT_COLOR_METADATA_KEY, 0);
        if (resourceId != 0) {
            return context.getResources().getColor(resourceId);
        }

        return getDefaultAccentColor(context);
    }

    /**
     * Returns the raw resource id of the sound, or 0 if none
     */
    private static int getSound(Context context, Bundle bundle) {
        // The name is looked up as a raw resource in the app's own package. A name with no
        // matching file yields 0, which gives the default sound.
        if (bundle.containsKey(SOUND_BUNDLE_KEY)) {
            String soundName = bundle.getString(SOUND_BUNDLE_KEY);
            if (soundName != null && !soundName.isEmpty()) {
                int resourceId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
                if (resourceId != 0) {
                    return resourceId;
                }
            }
        }
        return 0;
    }

    private static String getBigPictureUrl(Context context, Bundle bundle) {
        String url = null;
        // A missing rpr_picture, a type outside jpg/jpeg/png/gif, or malformed JSON all end in
        // null. A missing type or url field makes getString throw JSONException, which is caught
        // the same way. For example, {"type":"PNG","url":...} returns the url, while
        // {"type":"mp4"} returns null.
        String bigPictureJsonString = bundle.getString(BIG_PICTURE_STYLE_BUNDLE_KEY);
        if (bigPictureJsonString == null) {
            return getDefaultBigPictureUrl(context);
        }

        try {
            JSONObject json = new JSONObject(bigPictureJsonString);
            String type = json.getString(EXTENDED_STYLE_MEDIA_TYPE_BUNDLE_KEY);
            if (type != null && Pattern.compile(BIG_PICTURE_IMAGE_FORMAT, Pattern.CASE_INSENSITIVE).matcher(type).matches()) {
                url = json.getString(EXTENDED_STYLE_MEDIA_URL_BUNDLE_KEY);
                if (url != null) {
                    return url;
                }
            }
        } catch (JSONException e) {
            return getDefaultBigPictureUrl(context);
        }
        return getDefaultBigPictureUrl(context);
    }

    private static String getChannelId(Context context) {
        // An empty meta-data value means no channel is configured, and the default is also empty,
        // which makes channel creation skip.
        String channelId = Utils.getStringFromMetaData(context, CHANNEL_ID_METADATA_KEY, "");
        if (!channelId.isEmpty()) {
            return channelId;
        }

        return getDefaultChannelId(context);
    }

    private static String getChannelName(Context context) {
        // The name comes from a string resource that the meta-data references, not from a literal;
        // an empty resource string falls back to "".
        int resourceId = Utils.getResourceIdFromMetaData(context, CHANNEL_NAME_METADATA_KEY, 0);
        if (resourceId != 0) {
            String channelName = context.getResources().getString(resourceId);
            if (channelName != null && !channelName.isEmpty()) {
                return channelName;
            }
        }
        return getDefaultChannelName(context);
    }

    private static String getChannelDescription(Context context) {
        // The description follows the same resource lookup as the name, and an empty result
        // becomes "".
        int resourceId = Utils.getResourceIdFromMetaData(context, CHANNEL_DESCRIPTION_METADATA_KEY, 0);
        if (resourceId != 0) {
            String channelDescription = context.getResources().getString(resourceId);
            if (channelDescription != null && !channelDescription.isEmpty()) {
                return channelDescription;
            }
        }
        return getDefaultChannelDescription(context);
    }

    private static boolean getShowBadge(Context context) {
        // The badge is shown when the meta-data entry is absent.
        return Utils.getBooleanFromMetaData(context, SHOW_BADGE_METADATA_KEY, DEFAULT_SHOW_BADGE);
    }

    private static String getDefaultTitle(Context context) {
        // The application label becomes the title when the payload lacks rpr_title, and "" is used
        // if the application info can't be read.
        ApplicationInfo applicationInfo = Utils.getApplicationInfo(context, 0);
        if (applicationInfo != null) {
            // Returns application title
            return context.getPackageManager().getApplicationLabel(applicationInfo).toString();
        }
        return "";
    }

    private static String getDefaultText(Context context) {
        return "";
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static int getDefaultSmallIcon(Context context) {
        // デフォルトとしてapplication icon
        ApplicationInfo applicationInfo = Utils.getApplicationInfo(context, 0);
        // An app icon of 0 means none is set, so the fixed constant below is returned instead.
        if (applicationInfo != null && applicationInfo.icon != 0) {
            return applicationInfo.icon;
        }

        // application iconがない場合はフレームワークのリソースIDを返す
        return 17629184;
    }

    private static Bitmap getDefaultLargeIcon(Context context) {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static int getDefaultAccentColor(Context context) {
        return 0;
    }

    /**
     * Null here means no picture, which sends handlePushNotification to the text-only layouts.
     */
    private static String getDefaultBigPictureUrl(Context context) {
        return null;
    }

    /**
     * This empty default makes createOrUpdateChannelIfNeeded log an error and return when no
     * channel ID is configured.
     */
    private static String getDefaultChannelId(Context context) {
        return "";
    }

    private static String getDefaultChannelName(Context context) {
        return "";
    }

    private static String getDefaultChannelDescription(Context context) {
        return "";
    }

    /**
     * This callback carries either the scaled bitmap or a failure back to handlePushNotification,
     * whose handlers pick the layout.
     */
    private interface DownloadCallback {
        void onSuccess(Bitmap image);

        void onError(Throwable t);
    }

    /**
     * The image is fetched and then scaled so its width becomes 450 dp in pixels, for example 900
     * px where one dp is two pixels.
     */
    private void getBigPicture(final Context context, final String url, final DownloadCallback callback) {
        ImageLoader.fetch(url, null, new ImageLoader.DownloadCallback() {
            @Override
            public void onSuccess(Bitmap image) {
                // A null bitmap is reported as a format error, which the caller turns into the
                // big-text layout.
                if (image == null) {
                    callback.onError(new IllegalArgumentException("BigPicture Image format should be JPEG, GIF or PNG."));
                    return;
                }
                // BigPictureImageは横幅450dpに縮小表示
                int destWidth = ImageUtils.getPixelFromDip(context, BIG_PICTURE_VIEW_WIDTH_DP);
                ImageUtils.Bounds destBounds = new ImageUtils.Bounds(destWidth, 1);
                ImageUtils.Bounds srcBounds = new ImageUtils.Bounds(image.getWidth(), image.getHeight());
                ImageUtils.Bounds calculateBounds = ImageUtils.calculateScaledBounds(srcBounds, destBounds,
                        ImageUtils.BoundsScaleOptions.FIT_TO_WIDTH_SCALE);
                // Bounds that fail isValid are reported as an error instead of being passed to
                // createScaledBitmap.
                if (!calculateBounds.isValid()) {
                    callback.onError(new IllegalArgumentException("Calculate Bounds failed. Please check parameters."));
                    return;
                }
                // Scaling can run out of memory or reject the dimensions, and both cases go to
                // onError so the text notification still posts.
                try {
                    Bitmap scaledImage = Bitmap.createScaledBitmap(image, calculateBounds.getWidth(), calculateBounds.getHeight(), true);
                    callback.onSuccess(scaledImage);
                } catch (OutOfMemoryError e) {
                    callback.onError(e);
                } catch (IllegalArgumentException e) {
                    callback.onError(e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Fetch failures pass through unchanged, which also leads to the big-text layout.
                callback.onError(t);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBigPictureStyle(Notification.Builder builder, Bitmap bigPicture, String title, String text) {
        Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle()
                .bigPicture(bigPicture)
                .setBigContentTitle(title)
                .setSummaryText(text);
        // Setting the style replaces any earlier style on the builder.
        builder.setStyle(bigPictureStyle);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBigTextStyle(Notification.Builder builder, String title, String text) {
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle()
                .bigText(text)
                .setBigContentTitle(title);
        // The expanded view uses the full body, while the collapsed text stays as set in
        // handlePushNotification.
        builder.setStyle(bigTextStyle);
    }

    /**
     * Android O以上の対応のため
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createOrUpdateChannelIfNeeded(Context context) {
        // This runs on every handled push on O and later and does nothing without a context.
        if (context == null) {
            return;
        }

        // The channel needs both a non-empty ID from meta-data and a non-empty name from a string
        // resource; if either is missing, an error is logged and channels are left untouched.
        String channelId = getChannelId(context);
        String channelName = getChannelName(context);

        // if id is not specified, cannot create or update
        if (channelId.isEmpty()) {
            Log.e("Did not create or update the notification channel." +
                    " Because no channel id was specified.");
            return;
        }

        if (channelName.isEmpty()) {
            Log.e("Did not create or update the notification channel(id: " + channelId + ")." +
                    " Because the channel name was not specified.\n" +
                    "If you specify target channel id, you should also specify its channel name.");
            return;
        }

        int importance = NOTIFICATION_CHANNEL_IMPORTANCE;
        // Creating a channel with an existing ID updates that channel's name and description
        // rather than adding another.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setDescription(getChannelDescription(context));
        notificationChannel.setShowBadge(getShowBadge(context));


        NotificationManager notificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * IDs are kept most-recent-first as one comma-joined string in private preferences, capped at
     * 100 entries. Every method is synchronized on the class, so markReceived's load, modify and
     * save steps don't interleave within the process.
     */
    @SuppressLint("ApplySharedPref")
    public static class ReceivedNotificationIDs {
        private static final String PREFERENCE_NAME = "io.repro.android.notification";
        private static final String KEY_NAME = "io.repro.android.notification.RECEIVED_NOTIFICATION_ID";
        private static final String DELIMITER = ",";

        public static final int STORED_ID_COUNT_MAX = 100;

        public synchronized static boolean isAlreadyReceived(Context context, String id) {
            // A null ID is never considered received.
            if (id == null) {
                // invalid id
                return false;
            }

            List<String> notificationIDs = load(context);
            if (notificationIDs.contains(id)) {
                return true;
            } else {
                return false;
            }
        }

        public synchronized static void markReceived(Context context, String id) {
            if (id == null) {
                Assert.assertFailed("push notification id should be not null");
                return;
            }

            // For example, with 100 IDs stored, a new one goes in at index 0 and the oldest is
            // removed from the end, leaving 100. An ID already present leaves the list and its
            // order unchanged.
            List<String> notificationIDs = load(context);
            if (notificationIDs.contains(id)) {
                // already exists
                return;
            } else {
                // append & trim first STORED_ID_COUNT_MAX recent ids
                notificationIDs.add(0, id);
                while (STORED_ID_COUNT_MAX < notificationIDs.size()) {
                    notificationIDs.remove(notificationIDs.size() - 1);
                }
                save(context, notificationIDs);
            }
        }

        private synchronized static List<String> load(Context context) {
            // The result is always a fresh ArrayList that callers may add to and remove from. A
            // missing context or any read failure gives an empty list, which makes every ID look
            // new.
            List<String> notificationIDs = new ArrayList<>();
            if (context == null) {
                return notificationIDs;
            }

            try {
                SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                String notificationIDsString = sharedPref.getString(KEY_NAME, "");
                // An empty string means nothing is stored; splitting it would instead produce one
                // empty entry.
                if (!notificationIDsString.isEmpty()) {
                    String[] items = notificationIDsString.split(DELIMITER);
                    List<String> list = Arrays.asList(items);
                    notificationIDs.addAll(list);
                }
            } catch (Exception e) {
                /* pass */
            }
            return notificationIDs;
        }

        private synchronized static void save(Context context, List<String> notificationIDs) {
            // A missing context or list stores nothing, so the previous list stays.
            if (context == null || notificationIDs == null) {
                return;
            }

            try {
                SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                StringBuilder sb = new StringBuilder();
                for (String id : notificationIDs) {
                    if (sb.length() != 0) {
                        sb.append(DELIMITER);
                    }
                    sb.append(id);
                }
                editor.putString(KEY_NAME, sb.toString());
                // commit writes synchronously, so the updated list is saved before onReceive goes
                // on to build the notification.
                editor.commit();
            } catch (Exception e) {
                /* pass */
            }
        }
    }
}
