package io.repro.android.message;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.message.data.SilverEggIntegration;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.util.ImageUtils;
import io.repro.android.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for storing In-App messages.
 */
public class InAppMessageList {
    /**
     * Legacy key holding a string set of shown message ids. unarchiveProperties still reads it and
     * archiveProperties deletes it.
     */
    private static final String SHOWN_NOTIFICATION_KEY = "io.repro.android.message.SHOW_NOTIFICATION_KEY";
    /**
     * Prefix for the per-record keys, for example "<base>.count" and "<base>[0].id",
     * "<base>[0].sent", "<base>[0].variant_group_id".
     */
    private static final String SHOWN_NOTIFICATION_KEY_ALL_BASE = "io.repro.android.message.SHOW_NOTIFICATION_KEY_ALL";

    /**
     * Gates archiveProperties only. unarchiveProperties and the in-memory lists work whether or
     * not this is set.
     */
    private boolean mArchivePropertiesEnabled = true;                   // should archive operation be available

    /**
     * The set of In-App message(s) that has already shown.
     * The key of this set is referenced by the method markMessageShown and unarchiveShownMessages.
     * In most cases, the {@link #mShownMessagesLock} should be locked when using this object.
     */
    private final Object mShownMessagesLock = new Object();
    /**
     * Replaced with a new array by unarchiveShownMessages and clearShownMessage, so any read of
     * this field must hold mShownMessagesLock.
     */
    private JSONArray mShownMessages = new JSONArray();

    /**
     * The In-App message(s) received from the Message API but not yet been shown.
     * The list of In-App message(s) is refreshed when {@link #refreshUnseenMessages(JSONArray, Context)} is called.
     * {@link #getAvailableMessages} is used for extracting available In-App message(s) by checking with
     * {@link #mShownMessages} and {@link SilverEggIntegration#hasRequiredParameters(InAppMessage,String)}.
     */
    private final Set<String> mUnseenMessageIds = new HashSet<>();
    /**
     * Ids in mUnseenMessageIds are added and removed here together with their messages. The set is
     * what keeps a second message with an existing id out.
     */
    private final List<InAppMessage> mUnseenMessages = new LinkedList<>();
    private final Object mUnseenMessagesLock = new Object();

    /**
     * A stored record whose variant_group_id equals this value is matched by message id instead of
     * by group.
     */
    private static final String EMPTY_VARIANT_GROUP_ID_OR_OLD_SDK = "";

    /**
     * HTML messages are dropped at parse time when Build.VERSION.SDK_INT is below this value.
     */
    private static final int SUPPORTED_API_VER_LOWER_HTML_IN_APP = 21;

    /**
     * Enable/disable the archiving properties.
     */
    public void setArchivePropertiesEnabled(boolean archivePropertiesEnabled) {
        mArchivePropertiesEnabled = archivePropertiesEnabled;
    }

    /**
     * Save In-App message manager states to Android SharedPreferences.
     */
    public void archiveProperties(boolean isAsync, Context context) {
        if (!mArchivePropertiesEnabled) {
            return;
        }
        // Only the shown-message records are persisted. Unseen messages are not written here.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        archiveShownMessages(editor);
        // This must run after unarchiveProperties has merged the legacy set into mShownMessages.
        // Otherwise those legacy ids are never written in the new format before the key is
        // deleted.
        editor.remove(SHOWN_NOTIFICATION_KEY);          // remove the old SHOWN_NOTIFICATION_KEY that are no longer needed
        // apply() writes in the background without a result, while commit() blocks the calling
        // thread until the write finishes.
        if (isAsync) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * SharedPreferences.getStringSet requires API 11.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void unarchiveProperties(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Items separated by SHOWN_NOTIFICATION_KEY are no longer needed,
        // so here set up for the upgrade process(save SHOWN_NOTIFICATION_KEY into message list temporarily).
        Set<String> prefsShownMessages =
                sharedPref.getStringSet(SHOWN_NOTIFICATION_KEY, null);

        /*
         Unarchived data is only required to indicate even once the In-App has been presented,
         do not need to be aligned in order and in preference, saved in String, the JSONArray of Map<>,
         and managed in the representation separate from the InApp message model class.

         Structure of mShownMessages
           - Map<String,String>
             - "id": notification id
             - "sent": "1"
             - "variant_group_id": variant group id String
        */
        synchronized (mShownMessagesLock) {
            // This replaces mShownMessages with the stored records. The legacy ids are appended
            // afterwards, so the two sources are merged rather than overwritten.
            unarchiveShownMessages(sharedPref);
            if (prefsShownMessages != null) {
                for (String id : prefsShownMessages) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", id);
                    map.put("sent", "1");
                    // Legacy records carry no group, so they only ever match by message id.
                    map.put("variant_group_id", EMPTY_VARIANT_GROUP_ID_OR_OLD_SDK);
                    mShownMessages.put(new JSONObject(map));
                }
            }
            // This is debug output only, for example "a,b,". getJSONObject throws if an element is
            // not a JSONObject.
            try {
                StringBuilder debugOutputBuffer = new StringBuilder();
                if (mShownMessages.length() == 0) {
                    debugOutputBuffer.append("<EMPTY>");
                }
                for(int i = 0; i < mShownMessages.length(); i++) {
                    JSONObject msg = mShownMessages.getJSONObject(i);
                    debugOutputBuffer.append(msg.optString("id", "<ERROR>"));
                    debugOutputBuffer.append(',');
                }
                Log.v("unarchiveProperties: " + debugOutputBuffer.toString());
            } catch (JSONException e) {
                Assert.assertFailed("JSONException:", e);
            }
        }
    }

    /**
     * Parse InApp messages from JSON array and return the InApp with required content.
     * @param context The context to use.
     * @param freshMessages The parsed JSONArray from Message API.
     * @return The list of fresh {@link InAppMessage} that has all required content prepared.
     */
    private List<InAppMessage> parseNecessaryMessageFromJson(Context context, JSONArray freshMessages) {
        // Each array element is parsed on its own. A failing element is logged and skipped, and
        // the rest still parse.
        List<InAppMessage> parsedMessage = new ArrayList<>();

        for (int i = 0; i < freshMessages.length(); ++i) {

            try {
                JSONObject freshMessageJson = freshMessages.getJSONObject(i);

                InAppMessage message = new InAppMessage(freshMessageJson, ImageUtils.isLargeDisplay(context));

                // A message whose panels could not be built is dropped, not stored as unseen.
                if (message.isEmpty()) {
                    Log.e("Could not retrieve panels for message " + message.getId() + ", will not show the message.");
                } else {
                    if (message.getKind() == InAppMessage.Kind.HTML && Build.VERSION.SDK_INT < SUPPORTED_API_VER_LOWER_HTML_IN_APP) {
                        String text = "InAppMessage: The device Android version is lower than [API] "
                                + SUPPORTED_API_VER_LOWER_HTML_IN_APP
                                + ". The HTML InApp message won't be shown. (Message ID: " + message.getId() + ")";
                        Log.w(text);
                    } else {
                        parsedMessage.add(message);
                    }
                }
            } catch (JSONException e) {
                Log.e("Received a strange response from messages service: " + freshMessages.toString(), e);
                // should not be interrupted by a single poorly formatted message
            } catch (IllegalArgumentException e) {
                Log.e("Failed to parse a response from message service: " + freshMessages.toString(), e);
                // should not be interrupted by a single poorly formatted message
            } catch (java.lang.OutOfMemoryError e) {
                String text = "Not enough memory to show load message from package: " + freshMessages.toString();
                Assert.assertFailed(text, e);
            }
        }

        return parsedMessage;
    }

    /**
     * Finds the message by ID from the list.
     * @param messages The list of messages.
     * @param id The InApp message's id
     * @return {@link InAppMessage} A message having the id, or null if none was found
     */
    private InAppMessage findMessageById(List<InAppMessage> messages, String id) {
        // Returns the first match when ids repeat.
        for (InAppMessage message : messages) {
            if (message.getId().equals(id)) {
                return message;
            }
        }
        return null;
    }

    /**
     * Discard the invalid InApp message and store the received fresh InApp message in mUnseenMessages.
     * @param freshMessages A JSONArray of the received InApp messages.
     * @param context The context to use.
     */
    public void refreshUnseenMessages(JSONArray freshMessages, Context context) {
        if (freshMessages == null) {
            return;
        }

        // All three steps run under one lock, so readers never see the list halfway through a
        // refresh.
        synchronized (mUnseenMessagesLock) {
            List<InAppMessage> freshInAppMessages = parseNecessaryMessageFromJson(context, freshMessages);

            // remove invalid unseen InApp
            Iterator<InAppMessage> unseenMessagesIter = mUnseenMessages.iterator();
            // Step 1 drops unseen messages that are missing from the fresh batch or whose content
            // hash changed. Example: unseen A(h1), B and fresh A(h2), C leave nothing unseen.
            while (unseenMessagesIter.hasNext()) {
                InAppMessage unseenMessage = unseenMessagesIter.next();
                InAppMessage sameIdFreshMessage = findMessageById(freshInAppMessages, unseenMessage.getId());
                if (sameIdFreshMessage == null ||
                        !unseenMessage.hasSameCampaignContentHash(sameIdFreshMessage)) {
                    unseenMessagesIter.remove();
                    mUnseenMessageIds.remove(unseenMessage.getId());
                }
            }

            // remove invalid fresh InApp
            Iterator<InAppMessage> freshInAppMessagesIter = freshInAppMessages.iterator();
            // Step 2 drops fresh messages that were already shown, matched by group or by id.
            while (freshInAppMessagesIter.hasNext()) {
                InAppMessage freshInAppMessage = freshInAppMessagesIter.next();
                final boolean presented;
                synchronized (mShownMessagesLock) {
                    presented = messageHasBeenPresentedPreviously(freshInAppMessage);
                }
                if (presented) {
                    freshInAppMessagesIter.remove();
                    continue;
                }

                // discard if the configurations are the same as an already unseen message
                InAppMessage unseenMessage = getUnseenMessageById(freshInAppMessage.getId());
                if (unseenMessage == null) {
                    continue;
                }
                // After step 1, every remaining unseen message has a fresh match with the same
                // hash. The existing instance is therefore kept and the fresh copy discarded.
                if (unseenMessage.hasSameCampaignContentHash(freshInAppMessage)) {
                    freshInAppMessagesIter.remove();
                }
            }

            // add valid fresh InApp
            for(InAppMessage message : freshInAppMessages) {
                String id = message.getId();
                // If the same id appears twice in one batch, the first copy wins.
                if (!mUnseenMessageIds.contains(id)) {
                    mUnseenMessageIds.add(id);
                    mUnseenMessages.add(message);
                }
            }
        }
    }

    @Nullable
    private InAppMessage getUnseenMessageById(String id) {
        synchronized (mUnseenMessagesLock) {
            for (InAppMessage message : mUnseenMessages) {
                if (message.getId().equals(id)) {
                    return message;
                }
            }
            return null;
        }
    }

    /*
     * An already shown message is identified by:
     * 1. variant_group_id, if present; or
     * 2. by notification_id
     *
     * Return true if that message has been presented previously, false otherwise
     */
    private boolean messageHasBeenPresentedPreviously(InAppMessage message) {
        // Example: a record with id "10" and group "g1" matches any message in group g1, including
        // id "11". It does not match message "10" in another group.
        for (int i = 0; i < mShownMessages.length(); i++) {
            JSONObject jsonObject = mShownMessages.optJSONObject(i);
            String groupID = jsonObject.optString("variant_group_id", EMPTY_VARIANT_GROUP_ID_OR_OLD_SDK);
            if (!groupID.equals(EMPTY_VARIANT_GROUP_ID_OR_OLD_SDK)) {
                if (groupID.equals(message.getGroupId())) {
                    return true;
                }
            } else {
                if (jsonObject.optString("id","").equals(message.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * No de-duplication is done. Marking the same message twice stores two records.
     */
    public void markMessageShown(InAppMessage message) {
        if (message == null) {
            return;
        }

        HashMap<String, String> shownMessage = new HashMap<>();
        shownMessage.put("id", message.getId());
        shownMessage.put("variant_group_id", message.getGroupId());
        shownMessage.put("sent", "1");
        synchronized (mShownMessagesLock) {
            mShownMessages.put(new JSONObject(shownMessage));
        }
    }

    /**
     * Caller must hold an editor it will apply or commit. The count is written first and covers
     * every index, including entries skipped as non-objects.
     */
    private void archiveShownMessages(SharedPreferences.Editor editor) {
        synchronized (mShownMessagesLock) {
            final StringBuilder debugOutputBuffer = new StringBuilder();
            int count = mShownMessages.length();
            editor.putInt(String.format(Locale.US, "%1$s.count", SHOWN_NOTIFICATION_KEY_ALL_BASE), count);

            // Slots beyond count that remain from an earlier, longer archive are not removed.
            // unarchiveShownMessages reads only up to count, so they are ignored.
            for (int i = 0; i < count; i++) {
                JSONObject jsonObject = mShownMessages.optJSONObject(i);
                if (jsonObject == null) {
                    Assert.assertFailed("the local data of shownMessages was inconsistent");
                } else {
                    String id = jsonObject.optString("id", "");
                    String groupId = jsonObject.optString("variant_group_id", EMPTY_VARIANT_GROUP_ID_OR_OLD_SDK);
                    String sent = jsonObject.optString("sent", "1");

                    editor.putString(String.format(Locale.US, "%1$s[%2$d].%3$s", SHOWN_NOTIFICATION_KEY_ALL_BASE, i, "id"), id);
                    editor.putString(String.format(Locale.US, "%1$s[%2$d].%3$s", SHOWN_NOTIFICATION_KEY_ALL_BASE, i, "sent"), sent);
                    editor.putString(String.format(Locale.US, "%1$s[%2$d].%3$s", SHOWN_NOTIFICATION_KEY_ALL_BASE, i, "variant_group_id"), groupId);
                    debugOutputBuffer.append(id);
                    debugOutputBuffer.append(',');
                }
            }
            Log.v("archiveShownMessages: " + debugOutputBuffer.toString());
        }
    }

    /**
     * Caller holds mShownMessagesLock. The stored "sent" value is not read back and is always
     * rebuilt as "1".
     */
    private void unarchiveShownMessages(SharedPreferences sharedPref) {
        int count = sharedPref.getInt(String.format(Locale.US, "%1$s.count", SHOWN_NOTIFICATION_KEY_ALL_BASE), 0);

        mShownMessages  = new JSONArray();
        for(int i = 0; i < count; i++) {
            String id = sharedPref.getString(String.format(Locale.US, "%1$s[%2$d].%3$s", SHOWN_NOTIFICATION_KEY_ALL_BASE, i, "id"), "");
            String groupId = sharedPref.getString(String.format(Locale.US, "%1$s[%2$d].%3$s", SHOWN_NOTIFICATION_KEY_ALL_BASE, i, "variant_group_id"), EMPTY_VARIANT_GROUP_ID_OR_OLD_SDK);

            HashMap<String, String> shownMessage = new HashMap<>();
            shownMessage.put("id", id);
            shownMessage.put("sent", "1");
            shownMessage.put("variant_group_id", groupId);
            mShownMessages.put(new JSONObject(shownMessage));
        }
    }

    /**
     * The deep copy lets callers read or modify records without holding the lock or touching the
     * stored objects.
     */
    public JSONArray getClonedShownMessages() {
        final JSONArray array;
        synchronized (mShownMessagesLock) {
            array = JSONUtils.cloneDeeply(mShownMessages);
        }
        return array;
    }

    public void clear() {
        clearShownMessage();
        clearUnseenMessages();
    }
    private void clearShownMessage() {
        synchronized (mShownMessagesLock) {
            mShownMessages = new JSONArray();       // clear mShownMessages
        }
    }

    /**
     * Removes the In-App message from a list of unseen messages.
     */
    public void removeUnseenMessageById(String id) {
        synchronized (mUnseenMessagesLock) {
            for (InAppMessage message : mUnseenMessages) {
                if (message.getId().equals(id)) {
                    // The loop breaks right after removing, which avoids a
                    // ConcurrentModificationException. Only the first message with the id is
                    // removed.
                    mUnseenMessages.remove(message);
                    mUnseenMessageIds.remove(id);
                    break;
                }
            }
        }
    }

    private void clearUnseenMessages() {
        synchronized (mUnseenMessagesLock) {
            mUnseenMessages.clear();
            mUnseenMessageIds.clear();
        }
    }

    /**
     * Get the In-App message(s) filtered as follows.
     * <OL>
     *     <LI>Previously unseen message</LI>
     *     <LI>Forecast data uncollected (Silver Egg Integration)</LI>
     * </OL>
     * @return The list of the available In-App message(s).
     */
    public List<InAppMessage> getAvailableMessages() {
        // The copy is taken under the unseen lock and filtered under the shown lock. The two locks
        // are never held together here.
        List<InAppMessage> unseenMessages = getClonedUnseenMessagesInternal();

        Iterator<InAppMessage> iterator = unseenMessages.iterator();
        synchronized (mShownMessagesLock) {
            while (iterator.hasNext()) {
                InAppMessage message = iterator.next();
                if (messageHasBeenPresentedPreviously(message)) {
                    iterator.remove();
                    continue;
                }

                // Messages without a panel skip the Silver Egg check and are kept.
                if (message.getPanel() == null) {
                    continue;
                }
                if (!SilverEggIntegration.isSilverEggMessage(message)) {
                    continue;
                }
                String silverEggCookie = SilverEggIntegration.getCookie();
                if (!SilverEggIntegration.hasRequiredParameters(message, silverEggCookie)) {
                    String text = "Cannot display a Silver Egg InApp message because the required parameters are missing.";
                    Log.v(text);
                    iterator.remove();
                }
            }
        }
        // Removals above affect only the copy. The stored unseen list is unchanged.
        return unseenMessages;
    }

    private List<InAppMessage> getClonedUnseenMessagesInternal() {
        synchronized (mUnseenMessagesLock) {
            List<InAppMessage> clonedUnseenMessages = new ArrayList<>();
            clonedUnseenMessages.addAll(mUnseenMessages);
            return clonedUnseenMessages;
        }
    }

    /**
     * This is a shallow copy. The InAppMessage objects are shared with the stored list.
     */
    public List<InAppMessage> getClonedUnseenMessages() {
        synchronized (mUnseenMessagesLock) {
            return new ArrayList<>(mUnseenMessages);
        }
    }

}
