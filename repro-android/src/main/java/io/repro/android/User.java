/*
 * Holds one user's profile in memory as a JSONObject mapping each key to a {"type", "value"} pair,
 * and mirrors every change into a SharedPreferences file. The constructor posts a task to
 * ReproThread that loads the three stored formats (v1, v2, then hashed v3), first merging the
 * anonymous user's entries when a named user replaces an anonymous one. Public setters,
 * increment/decrement and delete calls validate the key and value on the caller's thread. They
 * then post the mutation to ReproThread, which updates `profile` under `profileLock`, writes the
 * single key to the v3 file, and calls the tracker and chunk uploader. The nested Value types
 * carry each value's type name and validation rule, and convert between JSON pairs, stored string
 * sets and event maps.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Patterns;

import androidx.annotation.NonNull;

import io.repro.android.actor.Stage;
import io.repro.android.message.trigger.Event;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.user.UserProfileGender;
import io.repro.android.user.UserProfilePrefecture;
import io.repro.android.util.JSONUtils;
import io.repro.android.util.WhitespaceRemover;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class User {
      /**
       * Used as the id whenever the given id is null or empty. A named user built from an
       * anonymous one merges the entries stored under this id.
       */
      private final static String ANONYMOUS_UID = "anonymous";

    /**
     * Standard keys share the "___repro___" prefix. validate rejects that prefix unless
     * isStandardProfile is true, so only the dedicated setters in this class can write these keys.
     */
    public final static String PROFILE_NAME_GENDER = "___repro___gender";
    public final static String PROFILE_NAME_EMAIL_ADDRESS = "___repro___email_address";
    public final static String PROFILE_NAME_RESIDENCE_PREFECTURE = "___repro___residence_prefecture";
    public final static String PROFILE_NAME_DATE_OF_BIRTH = "___repro___date_of_birth";
    public final static String PROFILE_NAME_AGE = "___repro___age";
    public final static String PROFILE_NAME_LOCALE = "___repro___locale";
    public final static String PROFILE_NAME_TIME_ZONE = "___repro___time_zone";
    public final static String PROFILE_NAME_LAST_SESSION_DATE = "___repro___last_session_date";
    public final static String PROFILE_NAME_TESTER_CANDIDATE_DATE = "___repro___tester_candidate_date";

    /**
     * Prefixes of the SharedPreferences file names. v1 and v2 append the raw uid, while v3 appends
     * the SHA-1 hex of the uid. Only v3 files are ever written here; v1 and v2 are read during
     * loading.
     */
    public final static String SHARED_PREFERENCE_NAME_PREFIX_V1 = "io.repro.user.";
    public final static String SHARED_PREFERENCE_NAME_PREFIX_V2 = "io.repro.user.v2.";
    public final static String SHARED_PREFERENCE_NAME_PREFIX_V3 = "io.repro.user.v3.";

    /**
     * Checked against the key after whitespace removal: a 255-character key passes and a
     * 256-character key is rejected.
     */
    private final static int PROFILE_KEY_LENGTH_MAX = 255;

    /**
     * Never null or empty, because the constructor replaces both with ANONYMOUS_UID.
     */
    private final String mUID;
    /**
     * Memo of uid to uppercase SHA-1 hex, filled lazily by getHashedUserID so each uid is digested
     * once.
     */
    private final Map<String, String> mHashedUIDs = new HashMap<>();
    /**
     * Key to {"type": name, "value": v}. Most reads and writes hold profileLock, because loads and
     * mutations run on ReproThread while dump and clone calls may come from other threads.
     */
    private JSONObject profile = new JSONObject();
    /**
     * Written on ReproThread by getClonedProfile's task and returned to the waiting caller after
     * the latch opens.
     */
    private JSONObject clonedProfile = null;
    private final Object profileLock = new Object();

    public User(String newUserId) {
        this(newUserId, null);
    }

    /**
     * Merge rule: a merge happens only when the new id is non-empty and oldUser is anonymous.
     * Example: oldUser "anonymous" and new id "abc" load the anonymous files, then the "abc" files
     * over them. An empty new id gives an anonymous user with no merge, even if oldUser is given.
     */
    public User(String newUserId, User oldUser) {
        final String oldUserIdForMerge;
        if (null == newUserId || newUserId.isEmpty()) {
            mUID = ANONYMOUS_UID;
            oldUserIdForMerge = null;
        } else {
            mUID = newUserId;
            if (null != oldUser && oldUser.mUID.equals(ANONYMOUS_UID)) {
                oldUserIdForMerge = ANONYMOUS_UID;
            } else {
                oldUserIdForMerge = null;
            }
        }
        
        // Loading is asynchronous, so `profile` stays empty until this task runs on ReproThread.
        ReproThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (profileLock) {
                    if (null != oldUserIdForMerge) {
                        loadProfileV1(oldUserIdForMerge);
                        loadProfileV2(oldUserIdForMerge);
                        loadProfileV3(oldUserIdForMerge);
                        Log.d("Merge user profile(id=" + oldUserIdForMerge + ")");
                    }

                    // Loaded oldest format first: JSONObject.put replaces existing keys, so for a
                    // shared key the v3 entry wins over v2, and v2 over v1. The user's own entries
                    // also override merged anonymous ones.
                    loadProfileV1(mUID);
                    loadProfileV2(mUID);
                    loadProfileV3(mUID);
                    Log.d("Load user profile(id=" + mUID + "): " + profile);
                    // Writes only after a merge, so the anonymous entries end up stored in the new
                    // user's v3 file. A plain load leaves the files as they were.
                    if (oldUserIdForMerge != null) {
                        saveToFile();
                    }
                }
            }
        });
    }

    /**
     * v1 files hold one plain string per key. Each string becomes a "string" pair and other value
     * types are skipped. Any other exception is reported through Assert.assertFailed, and the
     * entries after it are not loaded.
     */
    private void loadProfileV1(String uid) {
        try {
            SharedPreferences pref;
            try {
                // A name the platform refuses makes getSharedPreferences throw
                // IllegalArgumentException. That case is only logged, and the loader returns so
                // the later formats still load.
                pref = Utils.getApplication().getSharedPreferences(SHARED_PREFERENCE_NAME_PREFIX_V1 + uid, Context.MODE_PRIVATE);
            } catch (IllegalArgumentException e) {
                Log.v("Failed to get shared preference", e);
                return;
            }

            Map<String, ?> keys = pref.getAll();

            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                Object value = entry.getValue();
                if (value != null && value instanceof String) {
                    profile.put(entry.getKey(), (new StringValue((String)value)).toJSONObject());
                }
            }
        } catch (Exception e) {
            Assert.assertFailed("Failed to load profile");
        }
    }

    /**
     * v2 files hold the same type/value string sets as v3, decoded by Value.load, but the file is
     * named with the raw uid.
     */
    private void loadProfileV2(String uid) {
        try {
            SharedPreferences pref;
            try {
                pref = Utils.getApplication().getSharedPreferences(SHARED_PREFERENCE_NAME_PREFIX_V2 + uid, Context.MODE_PRIVATE);
            } catch (IllegalArgumentException e) {
                Log.v("Failed to get shared preference", e);
                return;
            }

            Map<String, Value<?>> values = Value.load(pref);
            for (Map.Entry<String, Value<?>> entry : values.entrySet()) {
                profile.put(entry.getKey(), entry.getValue().toJSONObject());
            }
        } catch (Exception e) {
            Assert.assertFailed("Failed to load profile");
        }
    }

    private void loadProfileV3(String uid) {
        try {
            // The file name ends in the hashed uid, so it carries only hex digits after the
            // prefix.
            SharedPreferences pref = Utils.getApplication().getSharedPreferences(SHARED_PREFERENCE_NAME_PREFIX_V3 + getHashedUserID(uid), Context.MODE_PRIVATE);
            Map<String, Value<?>> values = Value.load(pref);

            for (Map.Entry<String, Value<?>> entry : values.entrySet()) {
                profile.put(entry.getKey(), entry.getValue().toJSONObject());
            }
        } catch (Exception e) {
            Assert.assertFailed("Failed to load profile");
        }
    }

     /**
      * Digests uid.getBytes() (the platform default charset) with SHA-1: 20 bytes become 40 hex
      * characters. The result is memoized per uid. NoSuchAlgorithmException propagates to the
      * caller's catch.
      */
     private String getHashedUserID(String uid) throws NoSuchAlgorithmException {
            String memoizedHashedUID = mHashedUIDs.get(uid);
            if (null != memoizedHashedUID) {
                return memoizedHashedUID;
            }

            MessageDigest sha1Digester = MessageDigest.getInstance("SHA-1");
            byte[] hashedBytes = sha1Digester.digest(uid.getBytes());
            String hashedUserID = byteToHexString(hashedBytes);
            mHashedUIDs.put(uid, hashedUserID);
            return hashedUserID;
        }

        /**
         * "%02X" gives two uppercase digits per byte, and a negative byte is formatted as its
         * unsigned value: the bytes {0x0A, -1} give "0AFF". Locale.US keeps the digits ASCII.
         */
        private String byteToHexString(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format(Locale.US, "%02X", b));
            }
            return sb.toString();
        }

    /**
     * These public overloads pass isStandardProfile=false, so the key is whitespace-cleaned and
     * must not start with "___repro___". onlyIfAbsent=true keeps any existing entry for the key.
     */
    public void setProfile(String key, String value) {
        setProfile(key, new StringValue(value), false, false);
    }

    public void setProfile(String key, String value, boolean onlyIfAbsent) {
        setProfile(key, new StringValue(value), false, onlyIfAbsent);
    }

     public void setProfile(String key, Integer value) {
        setProfile(key, new IntegerValue(value), false, false);
    }

    public void setProfile(String key, Integer value, boolean onlyIfAbsent) {
        setProfile(key, new IntegerValue(value), false, onlyIfAbsent);
    }

    public void setProfile(String key, Double value) {
        setProfile(key, new DecimalValue(value), false, false);
    }

    public void setProfile(String key, Double value, boolean onlyIfAbsent) {
        setProfile(key, new DecimalValue(value), false, onlyIfAbsent);
    }

    public void setProfile(String key, Date value) {
        setProfile(key, new DateValue(value), false, false);
    }

    public void setProfile(String key, Date value, boolean onlyIfAbsent) {
        setProfile(key, new DateValue(value), false, onlyIfAbsent);
    }

    /**
     * Writes the standard gender key with GenderValue's lowercase text. The stored type is still
     * "string".
     */
    public void setGender(UserProfileGender gender) {
        setGender(gender, false);
    }

    public void setGender(UserProfileGender gender, boolean onlyIfAbsent) {
        setProfile(PROFILE_NAME_GENDER, new GenderValue(gender), true, onlyIfAbsent);
    }

    public void setEmailAddress(String address) {
        setEmailAddress(address, false);
    }

    /**
     * EmailAddressValue adds a check against Patterns.EMAIL_ADDRESS on top of the 255-character
     * string limit.
     */
    public void setEmailAddress(String address, boolean onlyIfAbsent) {
        setProfile(PROFILE_NAME_EMAIL_ADDRESS, new EmailAddressValue(address), true, onlyIfAbsent);
    }

     /**
      * Uses the three-argument overload, so the date always overwrites.
      */
     public void setTesterCandidateDate(Date date) {
        setProfile(PROFILE_NAME_TESTER_CANDIDATE_DATE, new DateValue(date), true);
    }

    public void setResidencePrefecture(UserProfilePrefecture prefecture) {
        setResidencePrefecture(prefecture, false);
    }

    public void setResidencePrefecture(UserProfilePrefecture prefecture, boolean onlyIfAbsent) {
        setProfile(PROFILE_NAME_RESIDENCE_PREFECTURE, new PrefectureValue(prefecture), true, onlyIfAbsent);
    }

    public void setDateOfBirth(Date birthday) {
        setDateOfBirth(birthday, false);
    }

    public void setDateOfBirth(Date birthday, boolean onlyIfAbsent) {
        setProfile(PROFILE_NAME_DATE_OF_BIRTH, new DateValue(birthday), true, onlyIfAbsent);
    }

    public void setAge(int age) {
        setAge(age, false);
    }

    public void setAge(int age, boolean onlyIfAbsent) {
        setProfile(PROFILE_NAME_AGE, new IntegerValue(age), true, onlyIfAbsent);
    }

    /**
     * Age is a standard key, so no cleaning or prefix check is done. The change fails with a type
     * mismatch unless the stored age is an "int" pair or absent.
     */
    public void incrementAge(int amount) {
        changeIntProfile(User.PROFILE_NAME_AGE, amount, true, ChangeOperator.INCREMENT);
    }

     public void decrementAge(int amount) {
        changeIntProfile(User.PROFILE_NAME_AGE, amount, true, ChangeOperator.DECREMENT);
    }

     /**
     * Increment the profile defined by key. The key will be cleaned so that
     * any chars repro can't handle will be removed.
     * @param key The key of profile
     * @param amount The value to add to current value.
     * @param isStandardProfile If set to true, key is not process to clean the input. Should be used only for internal profiles.
     */
    public void incrementIntProfile(String key, int amount, boolean isStandardProfile) {
        changeIntProfile(key, amount, isStandardProfile, ChangeOperator.INCREMENT);
    }

    /**
     * Decrement the profile defined by key. The key will be cleaned so that
     * any chars repro can't handle will be removed.
     * @param key The key of profile
     * @param amount The value to subtract from current value.
     * @param isStandardProfile If set to true, key is not process to clean the input. Should be used only for internal profiles.
     */
    public void decrementIntProfile(String key, int amount, boolean isStandardProfile) {
        changeIntProfile(key, amount, isStandardProfile, ChangeOperator.DECREMENT);
    }

    /**
     * Chooses whether the amount is added or subtracted, and which tracker event is recorded.
     */
    enum ChangeOperator {
        INCREMENT, DECREMENT
    }

    /**
     * Runs on the caller's thread: cleans the key unless it is standard, then validates. The
     * amount is wrapped in an IntegerValue only to reuse validate, and a non-null int always
     * passes, so only the key rules can reject the call.
     */
    private void changeIntProfile(String uncleanKey, final int amount, final boolean isStandardProfile, final ChangeOperator operator) {
        final String key = isStandardProfile ? uncleanKey :
                            WhitespaceRemover.remove(uncleanKey, WhitespaceRemover.TargetType.UserProfileKey);
        // Integer validation.
        Value<?> ignoredValidationValue = new IntegerValue(amount);
        if (!validate(key, ignoredValidationValue, isStandardProfile)) {
            return; // Validation error.
        }
        ReproThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (profileLock) {
                    try {
                        // Holding profileLock around the whole read-modify-write keeps a
                        // concurrent setter from slipping in between the read and the write.
                        changeIntOperation(key, amount, operator);
                    } catch (Exception e) {
                        String opStr = operator.name().toLowerCase();
                        Log.e("Failed to " + opStr + " int profile for key: \'" + key + "\'. Reason: " + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Example: stored {"type":"int","value":5} incremented by 3 becomes 8, is written to memory
     * and the v3 file, and is tracked with amount 3 and new value 8. A missing key counts as 0, so
     * incrementing it by 3 gives 3. Java int arithmetic wraps: Integer.MAX_VALUE + 1 gives
     * Integer.MIN_VALUE.
     */
    private void changeIntOperation(String key, int amount, ChangeOperator operator) throws Exception {
        boolean wasUnset = false;

        JSONObject prevValuePair = profile.optJSONObject(key);
        int prevValue, newVal;
        String prevType;
        if (prevValuePair == null) {
            // A missing key is treated as zero.
            prevType = IntegerValue.TYPE_NAME;
            prevValue = 0;
            wasUnset = true;
        } else {
            // A pair without "type" counts as int. optInt falls back to 0 when "value" is missing
            // or cannot be read as a number.
            prevType = prevValuePair.optString("type", IntegerValue.TYPE_NAME);
            prevValue = prevValuePair.optInt("value", 0);
        }

        // A "string", "decimal" or "datetime" pair throws here, before anything is changed. The
        // posting task catches the exception and logs it.
        if (!IntegerValue.TYPE_NAME.equals(prevType)) {
            throw new IllegalArgumentException("Type mismatch:" + prevValue + " was not " + IntegerValue.TYPE_NAME);
        }
        switch (operator) {
            case INCREMENT: newVal = prevValue + amount; break;
            case DECREMENT: newVal = prevValue - amount; break;
            default: newVal = 0; break;
        }
        Value<?> newValue = new IntegerValue(newVal);

        profile.put(key, newValue.toJSONObject());

        String name = SHARED_PREFERENCE_NAME_PREFIX_V3 + getHashedUserID(mUID);
        SharedPreferences.Editor editor = Utils.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        // commit() writes synchronously on ReproThread, and only this one key is written.
        editor.putStringSet(key, newValue.toSet()).commit();

        // Called after the file write, so the stored profile already holds the new value.
        Stage.stage().chunkUploader().notifyAboutUserProfileChange();

        switch (operator) {
            case INCREMENT: Stage.stage().tracker().trackInternalEventIncrementUserProfileForKey(
                    key, IntegerValue.TYPE_NAME, amount, newVal);
                break;
            case DECREMENT: Stage.stage().tracker().trackInternalEventDecrementUserProfileForKey(
                    key, IntegerValue.TYPE_NAME, amount, newVal);
                break;
            default: break;
        }

        if (wasUnset) {
            Log.i(String.format("%s user profile: %s by %d (Key unset, assuming zero.)",
                operator.name(), key, amount));
        } else {
            Log.i(String.format("%s user profile '%s' by %d (New Value: %s)",
                operator.name(), key, amount, newValue.toString()));
        }
    }

    /**
     * Increment the profile defined by key. The key will be cleaned so that
     * any chars repro can't handle will be removed.
     * @param key The key of profile
     * @param amount The value to add to current value.
     * @param isStandardProfile If set to true, key is not process to clean the input. Should be used only for internal profiles.
     */
    public void incrementDoubleProfile(String key, double amount, boolean isStandardProfile) {
        changeDoubleProfile(key, amount, isStandardProfile, ChangeOperator.INCREMENT);
    }

    /**
     * Decrement the profile defined by key. The key will be cleaned so that
     * any chars repro can't handle will be removed.
     * @param key The key of profile
     * @param amount The value to subtract from current value.
     * @param isStandardProfile If set to true, key is not process to clean the input. Should be used only for internal profiles.
     */
    public void decrementDoubleProfile(String key, double amount, boolean isStandardProfile) {
        changeDoubleProfile(key, amount, isStandardProfile, ChangeOperator.DECREMENT);
    }

    /**
     * Same flow as changeIntProfile, but DecimalValue.validate rejects NaN and infinite amounts
     * before anything is posted.
     */
    private void changeDoubleProfile(String uncleanKey, final double amount, final boolean isStandardProfile, final ChangeOperator operator) {
        final String key = isStandardProfile ? uncleanKey :
                WhitespaceRemover.remove(uncleanKey, WhitespaceRemover.TargetType.UserProfileKey);

        // Double validation.
        Value<?> ignoredValidationValue = new DecimalValue(amount);
        if (!validate(key, ignoredValidationValue, isStandardProfile)) {
            return; // Validation error.
        }
        ReproThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (profileLock) {
                    try {
                        changeDoubleOperation(key, amount, operator);
                    } catch (Exception e) {
                        String opStr = operator.name().toLowerCase();
                        Log.e("Failed to " + opStr + " double profile for key: \'" + key + "\'. Reason: " + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Example: stored {"type":"decimal","value":1.5} decremented by 0.25 becomes 1.25. A key
     * stored as "int" fails the type check, so an int entry cannot be changed through the double
     * methods.
     */
    private void changeDoubleOperation(String key, double amount, ChangeOperator operator) throws Exception {
        boolean wasUnset = false;

        JSONObject prevValuePair = profile.optJSONObject(key);
        double prevValue, newVal;
        String prevType;
        if (prevValuePair == null) {
            // A missing key is treated as zero.
            prevType = DecimalValue.TYPE_NAME;
            prevValue = 0;
            wasUnset = true;
        } else {
            prevType = prevValuePair.optString("type", DecimalValue.TYPE_NAME);
            // optDouble falls back to 0 when "value" is missing or not numeric.
            prevValue = prevValuePair.optDouble("value", 0);
        }

        if (!DecimalValue.TYPE_NAME.equals(prevType)) {
            throw new IllegalArgumentException("Type mismatch:" + prevValue + " was not " + DecimalValue.TYPE_NAME);
        }
        switch (operator) {
            case INCREMENT: newVal = prevValue + amount; break;
            case DECREMENT: newVal = prevValue - amount; break;
            default: newVal = 0; break;
        }
        Value<?> newValue = new DecimalValue(newVal);

        profile.put(key, newValue.toJSONObject());

        String name = SHARED_PREFERENCE_NAME_PREFIX_V3 + getHashedUserID(mUID);
        SharedPreferences.Editor editor = Utils.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putStringSet(key, newValue.toSet()).commit();

        Stage.stage().chunkUploader().notifyAboutUserProfileChange();

        switch (operator) {
            case INCREMENT: Stage.stage().tracker().trackInternalEventIncrementUserProfileForKey(
                    key, DecimalValue.TYPE_NAME, amount, newVal);
            break;
            case DECREMENT: Stage.stage().tracker().trackInternalEventDecrementUserProfileForKey(
                    key, DecimalValue.TYPE_NAME, amount, newVal);
            break;
            default: break;
        }

        if (wasUnset) {
            Log.i(String.format("%s user profile: %s by %f (Key unset, assuming zero.)",
                    operator.name(), key, amount));
        } else {
            Log.i(String.format("%s user profile '%s' by %f (New Value: %s)",
                    operator.name(), key, amount, newValue.toString()));
        }
    }

    /**
     * The key is whitespace-cleaned but never passed to validate, so no length or prefix check is
     * applied.
     */
    public void deleteProfile(String key) {
        String removedWhitespaceKey = WhitespaceRemover.remove(key, WhitespaceRemover.TargetType.UserProfileKey);
        finalDeleteOfEntry(removedWhitespaceKey);
    }
    /**
     * The key is used exactly as given, with no cleaning.
     */
    public void deleteStandardProfile(String key) {
        finalDeleteOfEntry(key);
    }

    /**
     * When the key exists, it is removed from memory and from the v3 file, and the uploader is
     * notified. An absent key changes nothing.
     */
    public void finalDeleteOfEntry(final String key) {
        ReproThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (profileLock) {
                    try {
                        if (profile.has(key)) {
                            profile.remove(key);

                            SharedPreferences.Editor editor = Utils.getApplication()
                                    .getSharedPreferences(SHARED_PREFERENCE_NAME_PREFIX_V3 + getHashedUserID(mUID),
                                            Context.MODE_PRIVATE).edit();
                            editor.remove(key).commit();

                            Stage.stage().chunkUploader().notifyAboutUserProfileChange();

                            Log.d("Deleted user profile entry: " + key);
                        }
                    } catch (Exception e) {
                        Log.e("Failed to delete profile entry: " + key);
                    }
                    // Try to track no matter what was removed.
                    Stage.stage().tracker().trackInternalEventDeleteUserProfileForKey(key);
                }
            }
        });
    }

    /**
     * Builds language[-script][-country] from the default Locale: ja/JP gives "ja-JP", and
     * zh/Hant/TW gives "zh-Hant-TW". If the language is empty but the country is not, the result
     * "-US" fails LocaleValue's pattern and validate drops it.
     */
    public void setLocale() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String localeStr = "";
        if (null != language && !language.isEmpty()) {
            localeStr += language;
        }
        // Locale.getScript exists from API 21, so older devices store only language and country.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // script is added in API 21
            String script = locale.getScript();
            if (null != script && !script.isEmpty()) {
                localeStr += "-" + script;
            }
        }
        if (null != country && !country.isEmpty()) {
            localeStr += "-" + country;
        }
        if (!localeStr.isEmpty()) {
            setProfile(User.PROFILE_NAME_LOCALE, new LocaleValue(localeStr), true);
        }
    }

    /**
     * Stores the default zone's ID, such as "Asia/Tokyo", as a plain string under the standard
     * key. It is skipped when the ID is empty.
     */
    public void setTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        String tzStr = "";
        if (tz != null) {
            tzStr = tz.getID();
        }
        if (!tzStr.isEmpty()) {
            setProfile(PROFILE_NAME_TIME_ZONE, new StringValue(tzStr), true);
        }
    }

    public void setLastSessionDate(Date date) {
        setProfile(PROFILE_NAME_LAST_SESSION_DATE, new DateValue(date), true);
    }

    /**
     * Rewrites every in-memory entry into the v3 file for mUID with a single commit. Entries whose
     * type fromJSONObject does not know are reported and left out. If the file cannot be opened
     * because hashing failed, nothing is written.
     */
    private void saveToFile() {
        SharedPreferences.Editor editor = null;
        try {
            editor = Utils.getApplication().getSharedPreferences(SHARED_PREFERENCE_NAME_PREFIX_V3 + getHashedUserID(mUID), Context.MODE_PRIVATE).edit();
        } catch (NoSuchAlgorithmException e) {
            Assert.assertFailed("Failed to save user profile to sharedprefrences", e);
        }

        if (editor == null) {
            return;
        }

        Iterator<String> it = profile.keys();
        while (it.hasNext()) {
            final String key = it.next();
            Value<?> value = null;
            try {
                value = Value.fromJSONObject(profile.getJSONObject(key));
            } catch (JSONException e) {
                Assert.assertFailed("invalid json object", e);
            }
            if (value != null) {
                editor.putStringSet(key, value.toSet());
            } else {
                Assert.assertFailed("value is null for key: " + key);
            }
        }
        editor.commit();
    }

    /**
     * Used by the internal setters; it always overwrites.
     */
    private void setProfile(String key, Value<?> value, boolean isStandardProfile) {
        setProfile(key, value, isStandardProfile, false);
    }

    /**
     * These three keys are persisted and uploaded like any other, but realSetProfile and
     * realSetProfileIfAbsent send no tracker or in-app events for them.
     */
    private boolean isInternalReproKey(@NonNull final String key) {
        return key.equals(PROFILE_NAME_LOCALE)
            || key.equals(PROFILE_NAME_TIME_ZONE)
            || key.equals(PROFILE_NAME_LAST_SESSION_DATE);
    }

    /**
     * Validation runs synchronously, so invalid input is logged and dropped before any work is
     * posted. The task takes no lock itself: realSetProfile and realSetProfileIfAbsent hold
     * profileLock only around the in-memory step. Any exception in them is logged with a generic
     * message.
     */
    private void setProfile(String uncleanKey, final Value<?> value, boolean isStandardProfile, final boolean onlyIfAbsent) {
       final String key = isStandardProfile ? uncleanKey :
                            WhitespaceRemover.remove(uncleanKey, WhitespaceRemover.TargetType.UserProfileKey);

        if (!validate(key, value, isStandardProfile)) {
            return; // Validation error.
        }

        Log.d("Set user profile: " + key + " = " + value);
        ReproThread.getInstance().post(new Runnable() {
            @SuppressLint("CommitPrefEdits")
            @Override
            public void run() {
                try {
                    if (onlyIfAbsent) {
                        realSetProfileIfAbsent(key, value);
                    } else {
                        realSetProfile(key, value);
                    }
                } catch (Exception e) {
                    Log.e("Failed to set profile");
                }
            }
        });
    }


    /**
     * The value is compared with the stored one before it is replaced. A changed value gets a
     * tracker set event and an uploader notification. An unchanged value (age 30 set to 30 again)
     * skips both and instead sends an update event straight to the in-app message and icon
     * presenters. The key is written to the v3 file in both cases.
     */
    private void realSetProfile(String key, Value<?> value) throws Exception {
        boolean isValueTheSameAsBefore;

        synchronized (profileLock) {
            isValueTheSameAsBefore = valueIsTheSameAsBefore(key, value);
            profile.put(key, value.toJSONObject());
        }

        if (!isInternalReproKey(key)) {
            if (!isValueTheSameAsBefore) {
                Stage.stage().tracker().trackInternalEventSetUserProfileForKey(key, value.getType(), value.getValue());
            } else {
                final Map<String, Object> propMap = value.toTrackMap(key);

                if (null != propMap) {
                    Event ev = Event.createEventWithType(EventProtocol.EventType.EventTypeInternalUpdateUserProfile, propMap);
                    Stage.stage().inAppMsg().informAboutEvent(ev);
                    Stage.stage().iconPresenter().informAboutEvent(ev);
                }
            }
        }

        SharedPreferences.Editor editor = Utils.getApplication().getSharedPreferences(SHARED_PREFERENCE_NAME_PREFIX_V3 + getHashedUserID(mUID), Context.MODE_PRIVATE).edit();
        editor.putStringSet(key, value.toSet()).commit();

        if (!isValueTheSameAsBefore) {
            Stage.stage().chunkUploader().notifyAboutUserProfileChange();
        }
    }

    /**
     * An existing key is kept and not rewritten. For non-internal keys, the set-if-absent event is
     * tracked whether or not the key already existed, and the uploader is notified in both cases.
     */
    private void realSetProfileIfAbsent(String key, Value<?> value) throws Exception {
        boolean needToSave = true;
        synchronized (profileLock) {
            if (profile.has(key)) {
                Log.d("Won't set user profile: " + key  + " (already existed)");
                needToSave = false;
            } else {
                profile.put(key, value.toJSONObject());
                Log.d(String.format("Set user profile: %s = %s (was absent)", key, value));
            }
        }

        if (!isInternalReproKey(key)) {
            final Map<String, Object> tmp = value.toTrackMap(key);
            if (tmp != null) {
                Stage.stage().tracker().trackInternalEventSetIfAbsentUserProfileForKey(key, value.getType(), value.getValue());
            } else {
                Log.e("Failed to create user profile track event.");
            }
        }

        if (needToSave) {
            SharedPreferences.Editor editor = Utils.getApplication().getSharedPreferences(SHARED_PREFERENCE_NAME_PREFIX_V3 + getHashedUserID(mUID), Context.MODE_PRIVATE).edit();
            editor.putStringSet(key, value.toSet()).commit();
        }

        Stage.stage().chunkUploader().notifyAboutUserProfileChange();
    }

    /**
     * Rebuilds the stored pair as a Value and compares type and value. Stored int 3 against
     * IntegerValue(3) is true, while DecimalValue(3.0) is false because the types differ. A
     * missing key gives false.
     */
    private boolean valueIsTheSameAsBefore(String key, Value<?> value) {
        JSONObject prevValuePair = profile.optJSONObject(key);
        if (prevValuePair == null) {
            return false;
        }
        Value<?> prevValue = Value.fromJSONObject(prevValuePair);
        return prevValue != null && prevValue.equals(value);
    }

    /**
     * Checks in order, stopping at the first failure: empty key, reserved prefix (custom keys
     * only), key length, then the value type's own rule. The value rule's message is collected in
     * the StringBuffer and logged.
     */
    private boolean validate(String key, Value<?> value, boolean isStandardProfile) {

        if ((null == key) || key.isEmpty()) {
            Log.e("Validation failed for User Profile: key = " + key + ", value = " + value
                   + ": The key of User Profile can't be empty");
            return false;
        }
        // If it's not for the internal profile, validate the profile key.
        if (!isStandardProfile && key.startsWith("___repro___")) {
            Log.e("Validation failed for User Profile: key = " + key + ", value = " + value
                    + ": The key of User Profile can't start with \"___repro___\"");
            return false;
        }
        if (key.length() > PROFILE_KEY_LENGTH_MAX) {
            Log.e("Validation failed for User Profile: key = " + key
                    + ", value = " + value +
                    ": The length of the key of User Profile must be lower than or equals to " + PROFILE_KEY_LENGTH_MAX);
            return false;
        }

        final StringBuffer errorMessage = new StringBuffer();
        if (!value.validate(errorMessage)) {
            Log.e("Validation failed for User Profile: key = " + key
                    + ", value = " + value + ": "
                    + errorMessage.toString());
            return false;
        }
        return true;
    }

    /**
     * Blocks the caller until ReproThread has deep-copied `profile` under the lock, so the copy
     * reflects every task queued before it. If the wait is interrupted, whatever clonedProfile
     * already holds is returned, possibly null.
     */
    public JSONObject getClonedProfile() {
        final CountDownLatch cloneCompleteLatch = new CountDownLatch(1);
        ReproThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (profileLock) {
                    clonedProfile = JSONUtils.cloneDeeply(profile);
                    cloneCompleteLatch.countDown();
                }
            }
        });
        try {
            cloneCompleteLatch.await();
        } catch (InterruptedException e) {
            Log.e("Synchronization for profile cloning failed.");
        }
        return clonedProfile;
    }

    /**
     * Runs on the caller's thread under the lock and drops the type wrappers:
     * {"k":{"type":"int","value":30}} becomes {"k":30}. It does not wait for queued tasks.
     */
    public JSONObject dumpKeyValueStyleUserProfile() {
        JSONObject newJson = new JSONObject();
        synchronized (profileLock) {
            Iterator<String> iterator = profile.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    JSONObject value = profile.getJSONObject(key);
                    newJson.put(key, value.get("value"));
                } catch (JSONException e) {
                    Log.e("Failed to parse user profiles.", e);
                }
            }
        }
        return newJson;
    }

    /**
     * A typed profile value with three forms: the JSON pair kept in `profile`, a two-element
     * string set written to SharedPreferences, and a key/type/value map for events.
     */
    private static abstract class Value<T> {

        /**
         * Set members are unordered, so these prefixes tell the type element from the value
         * element.
         */
        private static final String TYPE_PREFIX = "type:";
        private static final String VALUE_PREFIX = "value:";

        /**
         * Example: a stored set {"type:decimal", "value:1.5"} becomes DecimalValue(1.5). Non-set
         * entries, sets missing either prefix, and unknown type names are skipped. A parse failure
         * such as "value:abc" for an int throws to the loader, whose catch stops the rest of that
         * file.
         */
        static Map<String, Value<?>> load(SharedPreferences pref) {
            Map<String, Value<?>> result = new HashMap<>();

            Map<String, ?> entries = pref.getAll();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object value = entry.getValue();
                if (value == null || (! (value instanceof Set<?>))) {
                    continue;
                }

                String t = null, v = null;
                for (Object obj : (Set<?>)value) {
                    if (obj == null || (! (obj instanceof String))) {
                        continue;
                    }

                    String str = (String)obj;
                    if (str.startsWith(TYPE_PREFIX)) {
                        t = str.substring(TYPE_PREFIX.length());
                    } else if (str.startsWith(VALUE_PREFIX)) {
                        v = str.substring(VALUE_PREFIX.length());
                    }
                }

                if (t == null || v == null) {
                    continue;
                }

                switch (t) {
                    case StringValue.TYPE_NAME:
                        result.put(entry.getKey(), new StringValue(v));
                        break;
                    case IntegerValue.TYPE_NAME:
                        result.put(entry.getKey(), new IntegerValue(Integer.parseInt(v)));
                        break;
                    case DecimalValue.TYPE_NAME:
                        result.put(entry.getKey(), new DecimalValue(Double.parseDouble(v)));
                        break;
                    case DateValue.TYPE_NAME:
                        result.put(entry.getKey(), new DateValue(v));
                        break;
                }
            }

            return result;
        }

        /**
         * Only the four stored type names are recognised, and any other returns null. A missing
         * "type" or "value" is reported and also gives null.
         */
        static Value<?> fromJSONObject(JSONObject json) {
            try {
                String type = (String) json.get("type");
                switch (type) {
                    case StringValue.TYPE_NAME: return new StringValue(json.getString("value"));
                    case IntegerValue.TYPE_NAME: return new IntegerValue(json.getInt("value"));
                    case DecimalValue.TYPE_NAME: return new DecimalValue(json.getDouble("value"));
                    case DateValue.TYPE_NAME: return new DateValue(json.getString("value"));
                    default: return null;
                }
            } catch (JSONException e) {
                Assert.assertFailed("unknown format of Value", e);
                return null;
            }
        }

        protected final String type;
        protected final T value;

        Value(String type, T value) {
            this.type = type;
            this.value = value;
        }

        public String getType() {
            return type;
        }
        public T getValue() { return value; }

        @Override
        public String toString() {
            return value + "(" + type + ")";
        }

        boolean isNull() {
            return value == null;
        }

        /**
         * Returns null when the value is null. The setters never reach this, because validate
         * rejects null values first.
         */
        JSONObject toJSONObject() throws JSONException {
            if (isNull()) return null;
            return new JSONObject().put("type", type).put("value", value);
        }

        /**
         * value.toString() is what load parses back: Integer 30 gives "value:30" and Double 1.5
         * gives "value:1.5".
         */
        Set<String> toSet() {
            if (isNull()) return null;

            return new HashSet<String>() {{
                add(TYPE_PREFIX + type);
                add(VALUE_PREFIX + value.toString());
            }};
        }

        /**
         * Null if any part is null. realSetProfileIfAbsent uses the null result to skip tracking.
         */
        Map<String, Object> toTrackMap(final String key) {
            if (isNull() || key == null || type == null || value == null) {
                return null;
            } else {
                return new HashMap<String, Object>() {{
                    put("key", key);
                    put("type", type);
                    put("value", value);
                }};
            }
        }

        abstract boolean validate(StringBuffer outErrorMessage);

        /**
         * Both the type name and the value must match, so equal text stored as "string" and as
         * "datetime" counts as different.
         */
        @Override
        public boolean equals(Object v) {
            if (!(v instanceof Value<?>)) {
                return false;
            }
            Value<?> targetValue = (Value<?>) v;
            if (type == null || targetValue.type == null) {
                Assert.assertFailed("User Profile type was null.");
                return false;
            }
            if (!type.equals(targetValue.type)){
                return false;
            }
            return Utils.equals(value, targetValue.value);
        }

        /**
         * Uses only the value, since equal Values share their value.
         */
        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }

    /**
     * Plain text values, limited to 255 characters.
     */
    private static class StringValue extends Value<String> {
        static final String TYPE_NAME = "string";
        private static final int PROFILE_VALUE_LENGTH_MAX = 255;

        StringValue(String value) {
            super(TYPE_NAME, value);
        }

        @Override
        boolean validate(StringBuffer errorMesseage) {
            if (value == null) {
                errorMesseage.append("The value of User Profile can't be null");
                return false;
            }
            if (value.length() > PROFILE_VALUE_LENGTH_MAX) {
                errorMesseage.append("The length of the value of User Profile must be lower than or equals to ")
                        .append(PROFILE_VALUE_LENGTH_MAX);
                return false;
            }
            return true;
        }
    }

    /**
     * Any non-null int is accepted.
     */
    private static class IntegerValue extends Value<Integer> {
        static final String TYPE_NAME = "int";

        IntegerValue(Integer value) {
            super(TYPE_NAME, value);
        }

        @Override
        boolean validate(StringBuffer errorMesseage) {
            if (value == null) {
                errorMesseage.append("The value of User Profile can't be null");
                return false;
            }
            return true;
        }
    }

    /**
     * NaN and infinities are rejected here because JSONObject cannot hold non-finite doubles.
     */
    private static class DecimalValue extends Value<Double> {
        static final String TYPE_NAME = "decimal";

        DecimalValue(Double value) {
            super(TYPE_NAME, value);
        }

        @Override
        boolean validate(StringBuffer errorMesseage) {
            if (value == null) {
                errorMesseage.append("The value of User Profile can't be null");
                return false;
            }
            if (Double.isNaN(value)) {
                errorMesseage.append("The value of Double User Profile can't be NaN");
                return false;
            }
            if (Double.isInfinite(value)) {
                errorMesseage.append("The value of Double User Profile can't be Inf");
                return false;
            }
            return true;
        }
    }

    /**
     * Dates are held and stored as text formatted in GMT, so reloading needs no parsing.
     */
    private static class DateValue extends Value<String> {
        static final String TYPE_NAME = "datetime";

        /**
         * Builds a new formatter on each call instead of sharing one SimpleDateFormat. The Unix
         * epoch formats as "1970-01-01 00:00:00.000".
         */
        private static SimpleDateFormat getDataFormat() {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dateFormat;
        }

        /**
         * Used when loading, so stored text is kept exactly as written.
         */
        DateValue(String value) {
            super(TYPE_NAME, value);
        }

        /**
         * A null Date gives a null value, which validate then rejects.
         */
        DateValue(Date value) {
            super(TYPE_NAME, value != null ? getDataFormat().format(value) : null);
        }

        @Override
        boolean validate(StringBuffer errorMesseage) {
            if (value == null) {
                errorMesseage.append("The value of User Profile can't be null");
                return false;
            }
            return true;
        }
    }

    /**
     * Keeps StringValue's type name, so gender is stored and reloaded as an ordinary string. Enum
     * constants not listed map to null, which validation rejects.
     */
    private static class GenderValue extends StringValue {
        GenderValue(UserProfileGender gender) {
            super(genderToString(gender));
        }

        static String genderToString(UserProfileGender gender) {
            switch (gender) {
                case OTHER:
                    return "other";
                case MALE:
                    return "male";
                case FEMALE:
                    return "female";
                default:
                    return null;
            }
        }
    }

    /**
     * Stores the enum constant's toString text.
     */
    private static class PrefectureValue extends StringValue {
        PrefectureValue(UserProfilePrefecture prefecture) {
            super(prefecture.toString());
        }
    }

    /**
     * Accepts 2–8 letters, an optional 4-letter script, and an optional 2-letter or 3-digit
     * region: "en-US", "zh-Hant-TW" and "es-419" pass, while "-US" fails.
     */
    private static class LocaleValue extends StringValue {
        static Pattern localePattern = Pattern.compile(
                "^" +
                "[a-zA-Z]{2,8}" +
                "(-[a-zA-Z]{4})?" +
                "(-[a-zA-Z]{2}|-[0-9]{3})?" +
                "$");
        LocaleValue(String value) {
            super(value);
        }

        @Override
        boolean validate(StringBuffer errorMesseage) {
            if (!super.validate(errorMesseage)) {
                return false;
            }

            // The ^ and $ anchors make find() require the whole value to match.
            Matcher m = localePattern.matcher(value);
            if (!m.find()) {
                errorMesseage.append("The value of Locale is invalid");
                return false;
            }
            return true;
        }
    }

    private static class EmailAddressValue extends StringValue {
        /**
         * The parameter holds the address text.
         */
        EmailAddressValue(String pattern) {
            super(pattern);
        }

        @Override
        boolean validate(StringBuffer errorMesseage) {
            if (!super.validate(errorMesseage)) {
                return false;
            }
            // Patterns.EMAIL_ADDRESS has no anchors, so find() looks for a match anywhere in the
            // value.
            Matcher m = Patterns.EMAIL_ADDRESS.matcher(value);
            if (!m.find()) {
                errorMesseage.append("The value of Email Address is invalid");
                return false;
            }
            return true;
        }
    }
}
