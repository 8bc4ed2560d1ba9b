/*
 * Keeps fetched HTML markup for in-app messages in a singleton LRU memory cache and fetches it
 * when it is missing or stale. fetchMarkupDelayed queues low-priority precache tasks on the markup
 * executor. fetchMarkupUrgent starts one or two worker threads; each queues a highest-priority
 * task, waits on its future and counts down a shared CountDownLatch, while the caller waits on
 * that latch. Valid markup results are put into the cache keyed by message ID, and a cached entry
 * is served only when its updated_at is not older than the message's. For Silver Egg messages,
 * recommendation JSON is attached to the result and later spliced into the markup's script, and
 * shrinkCache evicts entries that a fresh message list makes stale.
 */
package io.repro.android.message.data;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.LruCache;

import androidx.annotation.Nullable;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.message.model.InAppMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 *  A store to manage in-app-message's markup data.
 *  Instances of a model such as InAppMessage(HTML), InAppMessage(Image) are without contents.
 *  (e.g. HTML strings, Image bitmaps).
 *  This class can be used to get those contents by using some kind of IDs.
 */
public class MarkupStore {

    /**
     * Used by both precaching and urgent fetching; removeMarkupFetchTasks and
     * cancelPrecachingTasks act only on this executor.
     */
    private final MarkupFetchTaskExecutor<HtmlMessage> mMarkupExecutor = new MarkupFetchTaskExecutor<>();
    /**
     * Runs only Silver Egg recommendation tasks; clearAllTasks empties it together with the markup
     * executor.
     */
    private final MarkupFetchTaskExecutor<SilverEggMessage> mSilverEggExecutor = new MarkupFetchTaskExecutor<>();

    /**
     * 'T' and 'Z' are matched as literal characters, so the text is read in the UTC zone set on the
     * formatter.
     * A value without the .SSS part fails to parse.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static MarkupStore sInstance;
    /**
     * Created lazily; the method is synchronized, so concurrent first calls still produce a single
     * instance.
     */
    public static synchronized MarkupStore getInstance() {
        if (sInstance == null) {
            sInstance = new MarkupStore();
        }
        return sInstance;
    }
    /**
     * The LruCache's sizeOf is not overridden, so each entry counts as 1 and at most 10 messages
     * are kept; the eleventh put evicts the least recently used one.
     */
    private MarkupStore() {
        mMarkupMemoryCache = new MarkupMemoryCache(MEMORY_CACHE_MAX_NUM);
    }


    public void removeMarkupFetchTasks(InAppMessage inAppMessage, MarkupFetchTask task) {
        mMarkupExecutor.removeTasks(inAppMessage, task);
    }

    /**
     * Stores directly, without the hasValidData and date checks that the urgent fetch path
     * applies, and returns the entry previously mapped to that ID, or null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public HtmlMessage putCacheData(String messageId, HtmlMessage htmlMessage) {
        return mMarkupMemoryCache.put(messageId, htmlMessage);
    }

    /**
     *  A small-sized object which has data fetched from an API
     */
    public static class HtmlMessage {
        private final String mMessageId;
        private final String mUpdatedAt;
        private final String mMarkupString;
        private final MessageApiResponse mMessageApiResponse;
        /**
         * Not final: fetchMarkupUrgent sets it after the worker threads finish, and for non-Silver
         * Egg messages it sets it to null.
         */
        private SilverEggMessage mSilverEggMessage;

        public HtmlMessage(String messageId, String updatedAt, MessageApiResponse messageApiResponse, String markupString) {
            this.mMessageId = messageId;
            this.mUpdatedAt = updatedAt;
            this.mMarkupString = markupString;
            this.mMessageApiResponse = messageApiResponse;
        }

        public MessageApiResponse getMessageApiResponse() {
            return mMessageApiResponse;
        }

        /**
         * A new UTC formatter is built on each call, so no formatter state is shared between
         * threads; text that does not match DATE_FORMAT yields null instead of an exception.
         */
        public Date getUpdatedAtAsDate() {
            SimpleDateFormat sdf = new SimpleDateFormat(MarkupStore.DATE_FORMAT, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return sdf.parse(mUpdatedAt);
            } catch (ParseException e) {
                return null;
            }
        }

        /**
         * A null date on either side raises NullPointerException, which is treated as not newer,
         * so an unparsable timestamp makes getLatestCachedMessageIfExists report a miss and forces
         * a download; equal timestamps count as newer-or-equal.
         */
        public boolean isNewerOrEqualDateTo(InAppMessage inAppMessage) {
            try {
                return !getUpdatedAtAsDate().before(inAppMessage.getUpdatedAtAsDate());
            } catch (NullPointerException e) {
                return false;
            }
        }

        public boolean hasValidData() {
            // The ID and markup must be non-empty, but updated_at only needs to be non-null.
            return mMessageId != null && !mMessageId.isEmpty() && mUpdatedAt != null && mMarkupString != null && !mMarkupString.isEmpty();
        }

        /**
         * Without recommendation JSON the raw markup is returned; otherwise every exact occurrence
         * of the stub function is replaced so it returns the JSON, and markup that lacks the exact
         * stub text comes back unchanged.
         */
        public String getReplacedMarkupForSilverEgg() {
            if (mSilverEggMessage == null || mSilverEggMessage.getJsonString() == null) {
                return mMarkupString;
            }
            String replaceTargetScript = "function getSilverEggRecommendations() { return null; };";
            String replacedScript = String.format(Locale.US, "function getSilverEggRecommendations() { return %s; };", mSilverEggMessage.getJsonString());
            return mMarkupString.replace(replaceTargetScript, replacedScript);
        }

        public String getSilverEggMessage() {
            if (mSilverEggMessage == null) {
                return null;
            }
            return mSilverEggMessage.getJsonString();
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "Message ID: %s, updated_at: %s", mMessageId, mUpdatedAt);
        }
    }

    /**
     * Holds the response body that SilverEggFetchTask accepted as a JSON object with a non-empty
     * items array.
     */
    public static class SilverEggMessage {
        private final String mJsonString;

        public SilverEggMessage(String jsonString) {
            mJsonString = jsonString;
        }

        public String getJsonString() {
            return mJsonString;
        }
    }

    // Maximum number of markup entries kept in the memory cache
    private static final int MEMORY_CACHE_MAX_NUM = 10;

    /**
     *  Caches HtmlMessage objects keyed by in-app message ID.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    static class MarkupMemoryCache extends LruCache<String, HtmlMessage> {
        MarkupMemoryCache(int maxSize) {
            super(maxSize);
        }

        /**
         * Logs only when an entry was actually present, and returns it, or null when the ID was
         * not cached.
         */
        HtmlMessage removeCachedMessage(String messageId) {
            HtmlMessage removedItem = remove(messageId);
            if (removedItem != null) {
                Log.v("MarkupStore: Removed cached message from memory cache. (ID: " + messageId + ")");
            }
            return removedItem;
        }
    }
    private MarkupMemoryCache mMarkupMemoryCache;
    /**
     * Defaults to false, so precaching queues 4 trials until setInAppMessageRefetchable(true)
     * lowers it to 1.
     */
    private boolean mIsInAppMessageRefetchable;

    /**
     * Delayed precaching
     * @param inAppMessage
     */
    public void fetchMarkupDelayed(InAppMessage inAppMessage) {
        // Silver Egg messages are never precached here; they are fetched only by
        // fetchMarkupUrgent, which also calls the recommendation API.
        if (!inAppMessage.isHtmlMessage()) {
            return;
        }
        if (SilverEggIntegration.isSilverEggMessage(inAppMessage)) {
            return;
        }
        HtmlMessage existingMessageCache = getLatestCachedMessageIfExists(inAppMessage);
        if (existingMessageCache != null) {
            return;
        }
        // Queues one task per trial, numbered from 1: with the default flag that is 4 tasks
        // numbered 1 to 4, with refetchable set it is a single task numbered 1.
        for (int i = 1; i <= getMaxTrialNum(); i++) {
            MarkupFetchTask task = new MarkupFetchTask(inAppMessage, TaskExecutor.Priority.LOWEST, i);
            mMarkupExecutor.enqueueTask(task, TaskExecutor.Priority.LOWEST);
        }
    }

    private int getMaxTrialNum() {
        return mIsInAppMessageRefetchable ? 1 : 4;
    }

    public void clearAllTasks() {
        mMarkupExecutor.removeAllTasks();
        mSilverEggExecutor.removeAllTasks();
    }

    public void cancelPrecachingTasks() {
        mMarkupExecutor.cancelPrecachingTasks();
    }

    /**
     * Request a markup string in its HTML format for an given InAppMessage urgently,
     * then return a cached result when hitting.
     * This method will return a message object when the call has completed within the timeout.
     * @param inAppMessage
     * @return InAppMessage's markup string in its HTML format.
     */
    public HtmlMessage fetchMarkupUrgent(InAppMessage inAppMessage) {
        // No Silver Egg cookie or product key is passed, and the cache is both read and written.
        return fetchMarkupUrgent(inAppMessage, null, null, true);
    }

    /**
     * Request a markup string in its HTML format for an given InAppMessage urgently,
     * then return a cached result when hitting.
     * This method will return a message object when the call has completed within the timeout.
     * @param inAppMessage
     * @return InAppMessage object with markup string in its HTML format.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Nullable
    public HtmlMessage fetchMarkupUrgent(InAppMessage inAppMessage, String silverEggCookie, String silverEggProdKey, boolean saveToCache) {
        // With saveToCache false the cache is neither read here nor written by the worker, so
        // every call goes to the network.
        if (saveToCache) {
            HtmlMessage latestCachedMessage = getLatestCachedMessageIfExists(inAppMessage);
            if (latestCachedMessage != null) {
                return latestCachedMessage;
            }
        }

        final HtmlMessage[] htmlMessageResult = new HtmlMessage[1]; // holder so the worker thread can hand back its result
        // Same single-slot holder, filled by the recommendation worker.
        final SilverEggMessage[] silverEggMessageResult = new SilverEggMessage[1];
        CountDownLatch latch;

        if (SilverEggIntegration.isSilverEggMessage(inAppMessage)) {
            SilverEggIntegration.SilverEggApiOptions options = SilverEggIntegration.SilverEggApiOptions.create()
                    .setSilverEggCookie(silverEggCookie)
                    .setSilverEggProdKey(silverEggProdKey);
            // The latch count equals the number of worker threads, and each runnable counts down
            // once after its own wait ends, so await returns as soon as every worker has finished.
            latch = new CountDownLatch(2);
            Thread threadCallMessageApi = new Thread(getMarkupFetchingProcess(inAppMessage, saveToCache, latch, htmlMessageResult), "io.repro.android.message.data.fetchMarkupUrgent.call-message-api");
            Thread threadCallSilverEggApi = new Thread(getSilverEggFetchingProcess(inAppMessage, options, latch, silverEggMessageResult), "io.repro.android.message.data.fetchMarkupUrgent.call-silver-egg-api");
            threadCallMessageApi.start();
            threadCallSilverEggApi.start();
        } else {
            latch = new CountDownLatch(1);
            Thread threadCallMessageApi = new Thread(getMarkupFetchingProcess(inAppMessage, saveToCache, latch, htmlMessageResult), "io.repro.android.message.data.fetchMarkupUrgent.call-message-api");
            threadCallMessageApi.start();
        }

        try {
            // Waits at most 2100 ms, 100 ms more than the markup worker's own 2000 ms future wait;
            // the return value is ignored, so on timeout the code reads whatever the holders
            // contain, and the worker threads keep running and may still fill them or write the
            // cache afterward.
            latch.await(2100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }

        if (htmlMessageResult[0] == null) {
            // Reached when the markup fetch failed, timed out or had not finished within the wait.
            return null;
        }

        // The Silver Egg API must be called when requesting a Silver Egg message
        if (SilverEggIntegration.isSilverEggMessage(inAppMessage) && silverEggMessageResult[0] == null) {
            return null;
        }
        // The object may be the same instance the worker just put into the cache, so the cached
        // entry also carries this recommendation data.
        htmlMessageResult[0].mSilverEggMessage = silverEggMessageResult[0];
        return htmlMessageResult[0];
    }

    /**
     * Counts the latch down once whether the request succeeded, timed out or threw a caught
     * exception.
     */
    private Runnable getSilverEggFetchingProcess(final InAppMessage inAppMessage, final SilverEggIntegration.SilverEggApiOptions options, final CountDownLatch latch, final SilverEggMessage[] silverEggMessageResult) {
        return new Runnable() {
            @Override
            public void run() {
                if (SilverEggIntegration.isSilverEggMessage(inAppMessage)) {
                    String silverEggQuery = SilverEggIntegration.buildRecommendRequestUrl(inAppMessage, options);
                    SilverEggFetchTask silverEggFetchTask = new SilverEggFetchTask(inAppMessage, silverEggQuery);
                    Future<SilverEggMessage> futureSilverEgg = mSilverEggExecutor.enqueueTask(silverEggFetchTask, TaskExecutor.Priority.HIGHEST);
                    try {
                        // Bounded by FETCH_TIMEOUT_MILLIS (1000 ms), well inside the caller's 2100
                        // ms latch wait.
                        silverEggMessageResult[0] = futureSilverEgg.get(SilverEggFetchTask.FETCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException e) {
                        Log.v("MarkupStore: Fetching Silver Egg recommendation info timeout: (ID: " + inAppMessage.getId() + ")", e);
                    } catch (Exception e) {
                        Log.v("MarkupStore: An error occurred while fetching Silver Egg recommendation info: (ID: " + inAppMessage.getId() + ")", e);
                    }
                }
                latch.countDown();
            }
        };
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private Runnable getMarkupFetchingProcess(final InAppMessage inAppMessage, final boolean saveToCache, final CountDownLatch latch, final HtmlMessage[] htmlMessageResult) {
        return new Runnable() {
            @Override
            public void run() {
                // Uses trial number 0, while precaching tasks are numbered from 1.
                MarkupFetchTask markupFetchTask = new MarkupFetchTask(inAppMessage, TaskExecutor.Priority.HIGHEST, 0);
                Future<HtmlMessage> futureHtml = mMarkupExecutor.enqueueTask(markupFetchTask, TaskExecutor.Priority.HIGHEST);
                try {
                    htmlMessageResult[0] = futureHtml.get(2000L, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    Log.v("MarkupStore: Fetching markup string timed out: (ID: " + inAppMessage.getId() + ")", e);
                } catch (Exception e) {
                    Log.v("MarkupStore: An error occurred while fetching markup string: (ID: " + inAppMessage.getId() + ")", e);
                }

                // An invalid result is not cached, but it stays in the holder and is still
                // returned by fetchMarkupUrgent.
                if (htmlMessageResult[0] != null && htmlMessageResult[0].hasValidData() && saveToCache) {
                    mMarkupMemoryCache.put(inAppMessage.getId(), htmlMessageResult[0]);
                    Log.v("MarkupStore: Succeeded to do caching (ID: " + inAppMessage.getId() + ")");
                } else if (saveToCache) {
                    Log.v("MarkupStore: Failed to do caching (ID: " + inAppMessage.getId() + ")");
                }
                latch.countDown();
            }
        };
    }


    /**
     * Return the latest cache data when it's cached and valid. Otherwise return null.
     * @param inAppMessage
     * @return latest cache data if valid
     */
    private HtmlMessage getLatestCachedMessageIfExists(InAppMessage inAppMessage) {
        HtmlMessage htmlMessage;
        // The lookup and the freshness check run together under the store's monitor.
        synchronized (this) {
            htmlMessage = getCachedMarkup(inAppMessage);
            if (htmlMessage == null) {
                Log.v("MarkupStore: The message cache data could not be found. Try to download the message. (ID: " + inAppMessage.getId() + ")");
                return null;
            }
            if (!htmlMessage.isNewerOrEqualDateTo(inAppMessage)) {
                Log.v("MarkupStore: A cached message was found, but it was not up to date. Try to download the message. (ID: " + inAppMessage.getId() + ")");
                return null;
            }
        }

        return htmlMessage;
    }

    /**
     * Get markup string from the memory cache.
     * @param inAppMessage An in-app-message
     * @return AppMessage with markup. Null if there isn't markup for index.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public HtmlMessage getCachedMarkup(InAppMessage inAppMessage) {
        // Only HTML-kind messages are looked up; every other kind returns null without touching
        // the cache.
        if (inAppMessage.getKind() != InAppMessage.Kind.HTML) {
            return null;
        }
        Log.v("MarkupStore: Try to find cached message from the memory cache. (ID: " + inAppMessage.getId() + ")");

        // LruCache.get also marks the entry as most recently used, which protects it from the next
        // eviction.
        HtmlMessage cachedMessage = mMarkupMemoryCache.get(inAppMessage.getId());
        if (cachedMessage == null) {
            Log.v("MarkupStore: Cached data does not exist in the memory cache. (ID: " + inAppMessage.getId() + ")");
        } else {
            Log.v("MarkupStore: Cached data finding was successful. (ID: " + inAppMessage.getId() + ")");
        }

        return cachedMessage;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void shrinkCache(List<InAppMessage> freshMessageList) {
        // The snapshot is a copy, so removing a key from it only spares that entry and leaves the
        // cache untouched; for example, with A and B cached and a fresh list holding A at an equal
        // or older timestamp, only B is evicted, and A is evicted too if the fresh A is newer.
        Map<String, HtmlMessage> removeCandidates = mMarkupMemoryCache.snapshot(); // { messageId: MessageObject, messageId: MessageObject, ... }

        for (InAppMessage freshIAM : freshMessageList) {
            if (removeCandidates.containsKey(freshIAM.getId())) {
                HtmlMessage removeCandidateItem = removeCandidates.get(freshIAM.getId());
                try {
                    if (!removeCandidateItem.getUpdatedAtAsDate().before(freshIAM.getUpdatedAtAsDate())) {
                        removeCandidates.remove(freshIAM.getId()); // so this message cache should not be removed.
                    }
                } catch (NullPointerException e) {
                    // If this call returns, the key is still a candidate, so the entry is evicted
                    // below.
                    Assert.assertFailed("MarkupStore: Failed to compare dates. (ID: " + freshIAM.getId() + ")");
                }
            }
        }

        for (String removeTargetId : removeCandidates.keySet()) {
            mMarkupMemoryCache.removeCachedMessage(removeTargetId);
        }
    }

    /**
     * Affects only precaching calls made afterwards, through getMaxTrialNum.
     */
    public void setInAppMessageRefetchable(boolean isRefetchable) {
        mIsInAppMessageRefetchable = isRefetchable;
    }
}
