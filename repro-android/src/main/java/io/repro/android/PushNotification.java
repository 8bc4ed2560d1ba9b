/*
 * Records when push notifications are opened and fetches the device's push registration token.
 * Token retrieval tries FirebaseMessaging.getToken through reflection first, falls back to
 * FirebaseInstanceId, and passes the token to a Callback once the Firebase task succeeds. An open
 * reported while sessionIsActive is true goes to the tracker immediately and its ID is remembered
 * in an in-memory list. An open reported while the flag is false is written to SharedPreferences
 * with the current time. trackPushNotificationsThatHaveNotYetBeenTrackedButHaveBeenSaved later
 * replays those saved opens with their original times and then empties the store, and both the
 * list and the store are checked so an ID is tracked once.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import io.repro.android.actor.Stage;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class PushNotification {

    static {
        // Runs once when the class loads and deletes the legacy V1 keys. Any exception during the
        // cleanup is swallowed inside removeV1PersistentStore, so it cannot make class loading
        // fail.
        PersistentStore.removeV1PersistentStore();
    }

    /**
     * Chooses how trackNotificationOpened handles an open: true tracks it now, false persists it.
     * It starts false, so opens reported before the first propagateSessionStateActive call are
     * saved for later.
     */
    static boolean sessionIsActive = false;

    static public void propagateSessionStateActive() {
        sessionIsActive = true;
    }

    static public void propagateSessionStateInactive() {
        sessionIsActive = false;
    }

    /**
     * Branches on API level. Level 18 or lower always reports enabled. Levels 19 to 23 ask
     * AppOpsManager about the post-notification op for this app's uid and package. Level 24 and up
     * use NotificationManager.areNotificationsEnabled, which exists only from that level. For
     * example, SDK 21 takes the reflection branch.
     */
    static public boolean areNotificationsEnabled(Context context) {
        if (Build.VERSION.SDK_INT <= 18) {
            // TODO Android 4.3 or below cannot be judged.
            return true;
        } else if (Build.VERSION.SDK_INT <= 23) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            // Hidden AppOpsManager members are accessed by reflection; any failure is treated as enabled.
            try {
                Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                // OP_POST_NOTIFICATION is a static field, so Field.get ignores the object it is
                // passed.
                int value = (int) opPostNotificationValue.get(Integer.class);
                // Only MODE_ALLOWED counts as enabled. Any other mode the op returns yields false.
                return ((Integer) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
            } catch (Throwable unused) {
                return true;
            }
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.areNotificationsEnabled();
        }
    }

    /**
     * Implementations are invoked from the Firebase task's completion listener, and only when a
     * token was obtained.
     */
    interface Callback {
        void didRegistered(String token);
    }

    /**
     * Callers get no signal when neither library is present. The callback is simply never invoked
     * in that case, or when any later step fails.
     */
    static void getPushRegistrationId(PushNotification.Callback callback) {
        if (isFirebaseMessagingAvailableAndHasGetToken()) {
            Log.d("FirebaseMessaging found");
            getPushRegistrationId_UsingFirebaseMessaging(callback);
        } else if (isFirebaseInstanceIdAvailable()) {
            // FirebaseMessaging.getToken is unavailable, so fall back to FirebaseInstanceId.
            Log.d("FirebaseInstanceId found");
            getPushRegistrationId_UsingFirebaseInstanceId(callback);
        } else {
            Log.w("FirebaseMessaging & FirebaseInstanceId libraries both not found");
        }
    }

    /**
     * Reflection lets this compile and run without firebase-messaging on the classpath. Every
     * failure before the task exists is logged and returns without calling the callback.
     */
    private static void getPushRegistrationId_UsingFirebaseMessaging(final PushNotification.Callback callback) {
        Task<String> tokenTask;
        try {
            Class<?> fbmClass = Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            Method fbmGetInstance = fbmClass.getMethod("getInstance");
            Method fbmGetToken = fbmClass.getMethod("getToken");
            // getInstance is static, so it is invoked with a null receiver.
            Object fbm = fbmGetInstance.invoke(null);
            if (fbm == null) {
                Log.w("FirebaseMessaging.getInstance() was null when accessing via reflection.");
                return;
            }
            Object tmpTokenTask = fbmGetToken.invoke(fbm);
            // instanceof is false for null, so a null task also takes this early return.
            if (!(tmpTokenTask instanceof Task)) {
                Log.w("FirebaseMessaging.getInstance().getToken() was not Task<String> when accessing via reflection.");
                return;
            }
            // The cast cannot check the generic type, so the listener checks the result's type
            // again.
            tokenTask = (Task<String>) tmpTokenTask;
        } catch (ClassNotFoundException e) {
            Log.w("com.google.firebase.messaging.FirebaseMessaging not found at runtime");
            return;
        }  catch (NoSuchMethodException e) {
            Log.w("Method not found on FirebaseMessaging reflection: " + e);
            return;
        } catch (IllegalAccessException e) {
            Log.w("IllegalAccessException while accessing FirebaseMessaging via reflection: " + e);
            return;
        } catch (IllegalArgumentException e) {
            Log.w("IllegalArgumentException while accessing FirebaseMessaging via reflection: " + e);
            return;
        } catch (InvocationTargetException e) {
            Log.w("InvocationTargetException while accessing FirebaseMessaging via reflection: " + e);
            return;
        } catch (Throwable e) {
            Log.w("Throwable catched while accessing FirebaseMessaging via reflection: " + e);
            return;
        }

        tokenTask.addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.e("FirebaseMessaging.getInstance().getToken() task failed: " + task.getException());
                    return;
                }

                String resultTokenString = task.getResult();
                // isInstance returns false for null, so this check rejects both a null result and
                // a non-String one.
                if (!String.class.isInstance(resultTokenString)) {
                    Log.e("FirebaseMessaging.getInstance().getToken() result is null or not a string type");
                    return;
                }

                Log.v("Successfully acquired push token with FirebaseMessaging reflection method");
                callback.didRegistered(resultTokenString);
            }
        });
    }

    /**
     * Calls the library directly. A NoSuchMethodError means the linked FirebaseInstanceId version
     * lacks getInstanceId, and the method returns without calling the callback.
     */
    private static void getPushRegistrationId_UsingFirebaseInstanceId(final PushNotification.Callback callback) {
        Task<InstanceIdResult> task;
        try {
            FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
            if (firebaseInstanceId == null) {
                Log.w("FirebaseInstanceId Instance is null.");
                return;
            }
            task = firebaseInstanceId.getInstanceId();
        } catch (NoSuchMethodError e) {
            Log.w("Method getInstanceId() not found. Using older versions of 'FirebaseInstanceId'?");
            return;
        }

        task.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.e("getInstanceId failed", task.getException());
                    return;
                }

                InstanceIdResult result = task.getResult();
                if (result == null) {
                    Log.e( "InstanceIdResult is null");
                    return;
                }

                // The token is not null-checked here; it is handed to the callback as returned.
                String token = result.getToken();
                Log.v("Successfully acquired push token with FirebaseInstanceId library link legacy method");
                callback.didRegistered(token);
            }
        });
    }

    /**
     * Synchronized on the class, so concurrent opens and the saved-open flush cannot interleave. A
     * null context is reported through Assert, and an empty or null ID is ignored with a warning.
     */
    synchronized static public void trackNotificationOpened(Context context, String notificationId) {
        if (context == null) {
            Assert.assertFailed("Failed to track notification: Context is null");
            return;
        }

        if (notificationId == null || notificationId.equals("")) {
            Log.w("Notification ID cannot be null or empty");
            return;
        }

        // An ID is skipped if it is already persisted or already tracked in this process. For
        // example, if "a" is opened twice while no session is active, the first call saves it and
        // the second finds it through contains and returns.
        if (PersistentStore.contains(context, notificationId) || isAlreadyTrackedNotificationID((notificationId))) {
            return;
        }

        // When a session is active, the open is tracked now and remembered. Otherwise it is stored
        // with the current time, so the replay reports when the open happened rather than when the
        // session started.
        if (sessionIsActive) {
            Stage.stage().tracker().trackPushNotificationWithId(notificationId);
            addAlreadyTrackedNotificationID(notificationId);
        } else {
            PersistentStore.add(context, new PersistentPushNotification(notificationId, new Date()));
        }
    }

    /**
     *  Tracks the saved notifications and then clears the store so that they are not sent again.
     */
    synchronized public static void trackPushNotificationsThatHaveNotYetBeenTrackedButHaveBeenSaved() {
        // Uses the application context, because this method takes no Context. Without one nothing
        // is loaded or cleared.
        Context context = Utils.getApplication();
        if (context == null) {
            Log.v("PushNotification: failed to get context");
            return;
        }

        List<PersistentPushNotification> storedPushNotifications = PersistentStore.load(context);
        for (PersistentPushNotification pushNotification : storedPushNotifications) {
            String pushNotificationId = pushNotification.getPushNotificationId();
            Date trackedAt = pushNotification.getTrackedAt();
            if (pushNotificationId == null || pushNotificationId.isEmpty() || trackedAt == null) {
                Log.v("PushNotification: value is null or empty.");
                continue;
            }

            // Each replayed ID is also added to the in-memory list, so a later open of the same ID
            // during the session is skipped.
            Stage.stage().tracker().trackPushNotificationWithId(pushNotificationId, trackedAt);
            addAlreadyTrackedNotificationID(pushNotificationId);
        }
        // Clearing happens after the loop, so entries skipped above are dropped as well. Because
        // the class lock is held throughout, no new entry can be added between load and clear.
        PersistentStore.clear(context);
    }

    /**
     * Guards sAlreadyTrackedNotificationIDs. The list is touched only inside blocks synchronized
     * on this object.
     */
    static final Object sAlreadyTrackedNotificationIDsLock = new Object();

    /**
     * Grows by one for each ID tracked, until clearAlreadyTrackedNotificationIDs empties it.
     * Lookups scan it linearly.
     */
    static ArrayList<String> sAlreadyTrackedNotificationIDs = new ArrayList<>();

    /**
     * After this runs, IDs tracked earlier can be tracked again if they are reported once more.
     */
    public static void clearAlreadyTrackedNotificationIDs() {
        synchronized (sAlreadyTrackedNotificationIDsLock) {
            sAlreadyTrackedNotificationIDs.clear();
        }
    }

    private static void addAlreadyTrackedNotificationID(@NonNull String id) {
        synchronized (sAlreadyTrackedNotificationIDsLock) {
            sAlreadyTrackedNotificationIDs.add(id);
        }
    }

    private static boolean isAlreadyTrackedNotificationID(@NonNull String id) {
        synchronized (sAlreadyTrackedNotificationIDsLock) {
            return sAlreadyTrackedNotificationIDs.contains(id);
        }
    }

    private static boolean isFirebaseInstanceIdAvailable() {
        try {
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Any failure, including errors thrown while loading the class, is treated as the API being
     * unavailable.
     */
    private static boolean isFirebaseMessagingAvailableAndHasGetToken() {
        try {
            Class<?> fbmClass = Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            Method fbmGetToken = fbmClass.getMethod("getToken");
            return fbmGetToken != null;
        } catch (ClassNotFoundException e) {
            return false;
        }  catch (NoSuchMethodException e) {
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    // Persistent


    private static final class PersistentPushNotification {

        /**
         * Pairs a notification ID with the time the open was recorded; PersistentStore writes and
         * reads these.
         */
        private final String mPushNotificationId;
        private final Date mTrackedAt;

        PersistentPushNotification(String pushNotificationId, Date trackedAt) {
            mPushNotificationId = pushNotificationId;
            mTrackedAt = trackedAt;
        }

        String getPushNotificationId() {
            return mPushNotificationId;
        }

        Date getTrackedAt() {
            return mTrackedAt;
        }
    }

    /**
     * Stores entries as flat preference keys: base.count, plus base[i].id and base[i].tracked_at
     * for each index i. With two entries, indexes 0 and 1 exist and count is 2.
     */
    @SuppressLint("CommitPrefEdits")
    static private class PersistentStore {

        // V1
        private static final String OPENED_NOTIFICATION_KEY_BASE_V1 = "io.repro.android.notification.OPENED_NOTIFICATION_KEY_BASE";

        // V2
        private static final String OPENED_NOTIFICATION_KEY_BASE_V2 = "io.repro.android.notification.OPENED_NOTIFICATION_KEY_BASE_V2";

        /**
         * Removes every indexed key below the stored count, then the count itself. The V1 keys use
         * the same layout as V2. apply writes asynchronously, which is enough for a one-time
         * cleanup.
         */
        static void removeV1PersistentStore() {
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Utils.getApplication());
                SharedPreferences.Editor editor = sharedPref.edit();
                int count = sharedPref.getInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V1), 0);
                for (int i = 0; i < count; i++) {
                    editor.remove(idKey(OPENED_NOTIFICATION_KEY_BASE_V1, i));
                    editor.remove(trackedAtKey(OPENED_NOTIFICATION_KEY_BASE_V1, i));
                }
                editor.remove(countKey(OPENED_NOTIFICATION_KEY_BASE_V1));
                editor.apply();
            } catch (Exception ignore) {}
        }

        // Helper

        private static String countKey(String keyBase) {
            // Locale.US keeps the key text identical on every device locale, so keys written under
            // one locale are found under another.
            return String.format(Locale.US, "%s.count", keyBase);
        }

        private static String idKey(String keyBase, int index) {
            // For example, index 3 yields "<base>[3].id".
            return String.format(Locale.US, "%s[%d].id", keyBase, index);
        }

        private static String trackedAtKey(String keyBase, int index) {
            return String.format(Locale.US, "%s[%d].tracked_at", keyBase, index);
        }

        // V2

        synchronized static boolean contains(Context context, String id) {
            // Scans the whole store on each call. Any exception is treated as "not stored".
            try {
                ArrayList<PersistentPushNotification> list = load(context);
                for (PersistentPushNotification pushNotification : list) {
                    if (id.equals(pushNotification.getPushNotificationId())) {
                        return true;
                    }
                }
                return false;
            } catch (Exception ignore) { }
            return false;
        }

        /**
         * Appends at index count and bumps count by one; with count 2 it writes index 2 and sets
         * count to 3. It does not check for duplicates, so callers check contains first.
         */
        synchronized static void add(Context context, PersistentPushNotification pushNotification) {
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPref.edit();

                // Check the count
                int count = sharedPref.getInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V2), 0);
                // Add a new one, just after.
                editor.putInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V2), count + 1);
                editor.putString(idKey(OPENED_NOTIFICATION_KEY_BASE_V2, count), pushNotification.getPushNotificationId());
                editor.putString(trackedAtKey(OPENED_NOTIFICATION_KEY_BASE_V2, count), Utils.formatDateInyyyyMMddHHmmssSSS(pushNotification.getTrackedAt()));
                // commit writes synchronously, so a contains or load right after this call sees
                // the new entry.
                editor.commit();
            } catch (Exception ignore) { }
        }

        /**
         * Synchronized on PersistentStore, which is a lock separate from the outer class lock.
         */
        synchronized static ArrayList<PersistentPushNotification> load(Context context) {
            ArrayList<PersistentPushNotification> result = new ArrayList<>();
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                int count = sharedPref.getInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V2), 0);
                for (int i = 0; i < count; i++) {
                    String id = sharedPref.getString(idKey(OPENED_NOTIFICATION_KEY_BASE_V2, i), "");
                    String trackedAt = sharedPref.getString(trackedAtKey(OPENED_NOTIFICATION_KEY_BASE_V2, i), "");
                    // An entry with a missing id, a missing time, or a time that does not parse is
                    // left out. Entries read before an exception are still returned.
                    if (!id.isEmpty() && !trackedAt.isEmpty()) {
                        Date parsedTrackedAtAsDate = Utils.parseStringAsyyyyMMddHHmmssSSSFormatDate(trackedAt);
                        if (parsedTrackedAtAsDate != null) {
                            result.add(new PersistentPushNotification(id, parsedTrackedAtAsDate));
                        }
                    }
                }
            } catch (Exception ignore) { }
            return result;
        }

        /**
         * Removes every indexed entry up to the stored count, then the count, so the next add
         * starts again at index 0.
         */
        synchronized static void clear(Context context) {
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Get all of the key from the stored data, and delete them all.
                int count = sharedPref.getInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V2), 0);
                for (int i = 0; i < count; i++) {
                    editor.remove(idKey(OPENED_NOTIFICATION_KEY_BASE_V2, i));
                    editor.remove(trackedAtKey(OPENED_NOTIFICATION_KEY_BASE_V2, i));
                }
                editor.remove(countKey(OPENED_NOTIFICATION_KEY_BASE_V2));
                editor.commit();
            } catch (Exception ignore ) { }
        }
    }
}
