package io.repro.android.message;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.actor.Stage;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.data.MarkupStore;
import io.repro.android.message.data.MessageApiResponse;
import io.repro.android.message.data.SilverEggIntegration;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.message.trigger.TriggerProtocol;
import io.repro.android.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;

/**
 * Process-wide coordinator reached through getInstance; every display attempt goes through the
 * shared semaphore and the per-Activity map held here.
 */
public class InAppMessageManager {

    /**
     * Single-threaded and static, so message selection, urgent banner image fetches and HTML
     * markup fetches all run one at a time and in submission order.
     */
    private static final ExecutorService sExecutor = Utils.newSingleThreadExecutor(InAppMessageManager.class.getCanonicalName());
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static InAppMessageManager sInstance = null;
    /**
     * Static lock that guards swapping mBackgroundDownloader, so a stop and a start cannot
     * interleave and leave two downloaders unflagged.
     */
    private static final Object resetDownloaderLock = new Object();

    /**
     * Holds the unseen and shown message state; selection, the shown-marking, archiving and
     * background prefetching all read or change this one list.
     */
    private final InAppMessageList mInAppMessageList;
    /**
     * Null until the first start and after a stop; replaced, never reused, on each start.
     */
    private BackgroundDownloader mBackgroundDownloader;

    // only one in-app message can be displayed on each Activity
    private WeakHashMap<Activity,InAppMessage> mMessagePerActivity = new WeakHashMap<>();

    /**
     * One fair permit taken before selection and held until the UI-thread display step finishes,
     * so the next selection waits until the previous message is registered on its Activity.
     */
    private final Semaphore mSemaphore = new Semaphore(1, true);

    InAppMessageManager() {
        mInAppMessageList = new InAppMessageList();
    }

    /**
     * Return shared instance.
     *
     * @return the shared instance
     */
    public static synchronized InAppMessageManager getInstance() {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (sInstance == null) {
            sInstance = new InAppMessageManager();
        }
        return sInstance;
    }

    /**
     * Returns if the given message is displaying on another activity
     * @param activity Current activity
     * @param message Trying to show message
     * @return boolean
     */
    boolean isMessagePresentOnOtherActivities(@NonNull Activity activity, @NonNull InAppMessage message) {
        // Keys are held weakly, so an Activity that has been garbage collected drops out of this
        // loop without an explicit dismiss.
        for (Activity anotherActivity : mMessagePerActivity.keySet()) {
            // Only other Activities count here; the current Activity's entry is handled by
            // showMessageOnActivity.
            if (anotherActivity.equals(activity)) continue;

            InAppMessage anotherMessage = mMessagePerActivity.get(anotherActivity);
            if (anotherMessage != null && anotherMessage.getId().equals(message.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns if the given message may be shown on the activity, and registers it for the activity
     * @param activity Current activity
     * @param message Trying to show message
     * @return boolean
     */
    @UiThread
    boolean showMessageOnActivity(@NonNull Activity activity, @NonNull InAppMessage message, boolean allowDuplication, EventProtocol event) {
        // A message id already registered on a different Activity blocks the show even if this
        // Activity is free.
        if (isMessagePresentOnOtherActivities(activity, message)) {
            Log.v("Didn't show message because the same in-app message is displaying on another activity");
            return false;
        }

        // If this Activity already holds an entry, the new message is rejected unless it has the
        // same id and duplication is allowed.
        InAppMessage existingMessage = mMessagePerActivity.get(activity);
        if (existingMessage != null){

            if (!existingMessage.getId().equals(message.getId())) {
                Log.v("Didn't show message because other in-app message is displaying on this activity, existing in-app id: " + existingMessage.getId());
                return false;
            }

            // With the same id registered and allowDuplication true, the method returns true
            // without touching the map; showMessageAndUnlock always passes false, so a repeat of
            // the same message is refused there.
            if (!allowDuplication) {
                Log.v("Didn't show message because the same in-app message is displaying on this activity ");
                return false;
            }
        } else {
            // Registering happens only on the success path; callers that later fail to show the
            // fragment must call dismissMessageOnActivity to free the Activity.
            mMessagePerActivity.put(activity, message);
        }
        return true;
    }

    /**
     * Frees the Activity for the next message; it runs on the UI thread so the map is only changed
     * from one thread.
     */
    @UiThread
    void dismissMessageOnActivity(@NonNull Activity activity, @NonNull InAppMessage message) {
        InAppMessage existingMessage = mMessagePerActivity.get(activity);

        // A mismatch is only logged; the entry is removed regardless of which message it held.
        if (existingMessage != null && !existingMessage.getId().equals(message.getId())) {
            Log.v("Something went wrong: the existing message on this activity is different");
        }

        mMessagePerActivity.remove(activity);
    }

    /**
     * Show message when the screen shows.
     */
    public void showMessageIfAvailable(final Activity parent, final EventProtocol event, final TriggerProtocol.Metadata metadata) {

        // The FragmentManager is read on the UI thread before any work is queued, so an Activity
        // without one costs no executor time.
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final FragmentManager fragmentManager = parent.getFragmentManager();
                if (fragmentManager == null) {
                    Log.e("Failed to get FragmentManager of parent Activity. Can't show IAM on Activity");
                    return;
                }

                // Selection runs off the UI thread because it walks the message list and may later
                // block on a banner image download.
                sExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If interrupted while waiting, the task returns without the permit,
                            // so there is nothing to release.
                            InAppMessageManager.this.mSemaphore.acquire();
                        } catch (InterruptedException e) {
                            Log.v("showMessageIfAvailable: semaphore interrupted");
                            return;
                        }

                        List<InAppMessage> messagesToShow = InAppMessageManager.this.mInAppMessageList.getAvailableMessages();
                        // Every early return from here on releases the permit itself; past this
                        // point, releasing is left to showMessageAndUnlock.
                        if (messagesToShow == null || messagesToShow.size() == 0) {

                            Log.v("No messages to show.");
                            InAppMessageManager.this.mSemaphore.release();
                            return;
                        }

                        // check trigger
                        List<InAppMessage> triggeredMessages = new ArrayList<>();
                        for (InAppMessage msg : messagesToShow) {
                            if (msg.getTrigger().getsTriggeredBy(event, metadata)) {
                                if (!msg.hasAllPanelsWithImageStatusFailed()) {
                                    // If the message does not have ANY panels (e.g. Control Group)
                                    // or if the message has the necessary images for something to be rendered
                                    triggeredMessages.add(msg);
                                }
                            }
                        }
                        if (triggeredMessages.size() == 0) {
                            Log.v("No message got triggered.");
                            InAppMessageManager.this.mSemaphore.release();
                            return;
                        }
                        // Only a strictly higher priority replaces the current pick, so ties go to
                        // the earliest message in the list; priorities 3, 5, 5 select the message
                        // at index 1.
                        InAppMessage highestPriorityMsg = triggeredMessages.get(0);
                        for (InAppMessage m : triggeredMessages) {
                            if (m.getPriority() > highestPriorityMsg.getPriority()) {
                                highestPriorityMsg = m;
                            }
                        }
                        // The triggering event is stored on the message before display, so later
                        // code that reads the message can see what caused it.
                        highestPriorityMsg.setEventThatTriggeredThisMessage(event);

                        Log.v("Will present IAM which trigger: " + highestPriorityMsg.getTrigger()
                                + "\n got triggered by event: " + event);
                        // A false result means the banner checks failed before anything was
                        // posted; the permit has already been released inside the call.
                        if (!InAppMessageManager.this.showMessageAndUnlock(highestPriorityMsg, parent, event)) {
                            Log.v("Message not available, will not show.");
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on sExecutor holding the permit; every path inside releases it exactly once, either
     * directly on an early return or at the end of the posted UI runnable.
     */
    private boolean showMessageAndUnlock(InAppMessage toShow, Activity parent, EventProtocol event) {



        //fetch image synchronously if necessary
        ImageStore imageStore = ImageStore.getInstance(parent);
        // Only banners download their image here, synchronously, so a banner is never shown
        // without its picture; the other kinds go straight to the UI thread.
        if (toShow.getKind() == InAppMessage.Kind.BANNER) {
            Panel panel = toShow.getPanel();
            if (panel == null) {
                mSemaphore.release();
                return false;
            }
            // This call blocks the selection thread until the fetch finishes, so the image status
            // checked on the next line reflects this attempt.
            imageStore.fetchPanelImageUrgent(panel);
            if (!toShow.hasAnyPanelWithImageStatusOK()) {
                Log.v("Failed to load image for InApp message: " + toShow.getId());
                // A banner whose image could not load is removed from the unseen list, so later
                // events no longer select it.
                mInAppMessageList.removeUnseenMessageById(toShow.getId());
                mSemaphore.release();
                return false;
            }
        }

        // show message on (possibly) UI thread
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The FragmentManager is read again because the Activity may have changed state
                // between the first check and this later post.
                final FragmentManager fragmentManager = parent.getFragmentManager();
                if (fragmentManager == null) {
                    mSemaphore.release();
                    return;
                }

                InAppMessage.Kind inAppKind = toShow.getKind();
                // Registration happens here on the UI thread, just before display, so the check
                // and the map update cannot race with a dismiss.
                if (!showMessageOnActivity(parent, toShow, false, event)) {
                    mSemaphore.release();
                    return;
                }

                switch (inAppKind) {

                    // A control-group message shows nothing visible but is still marked as shown
                    // and tracked, keeping its shown status and tracking in line with displayed
                    // messages.
                    case CONTROL_GROUP:
                        Log.v("Create dummy view for Control Group InApp.");
                        ControlGroupDummyView dummyView = new ControlGroupDummyView(toShow, parent);
                        treatMessageAsShown(toShow, parent, null);
                        dummyView.close();
                        break;
                    // A banner is added on top of android.R.id.content with a custom exit
                    // animation; it is marked as shown only after commit succeeds.
                    case BANNER:
                        Log.v("Attempting to show banner message.");
                        BannerFragment bannerFragment = BannerFragment.newInstance(toShow);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(0, Utils.RID(parent, "io_repro_android_slide_down", "anim"));
                        transaction.add(android.R.id.content, bannerFragment);
                        try {
                            transaction.commit();
                            treatMessageAsShown(toShow, parent, null);
                        } catch (IllegalStateException e) {
                            // It may fail when the parent activity is not at foreground any more.
                            dismissMessageOnActivity(parent, toShow);
                        }
                        break;
                    // In the three dialog-style kinds this method only shows the fragment and does
                    // not call treatMessageAsShown.
                    case DIALOG:
                        Log.v("Sending intent for dialog message.");
                        DialogFragment dialogFragment = DialogFragment.newInstance(toShow);
                        try {
                            dialogFragment.show(fragmentManager, DialogFragment.class.getCanonicalName());
                        } catch (IllegalStateException e) {
                            // It may fail when the parent activity is not at foreground any more.
                            dismissMessageOnActivity(parent, toShow);
                        }
                        break;
                    case DIALOG_IMAGE_ONLY:
                        Log.v("Sending intent for image dialog message.");
                        DialogImageOnlyFragment dialogImageOnlyFragment = DialogImageOnlyFragment.newInstance(toShow);
                        try {
                            dialogImageOnlyFragment.show(fragmentManager, DialogImageOnlyFragment.class.getCanonicalName());
                        } catch (IllegalStateException e) {
                            // It may fail when the parent activity is not at foreground any more.
                            dismissMessageOnActivity(parent, toShow);
                        }
                        break;
                    case OVERLAY:
                        Log.v("Sending intent for overlay message.");
                        OverlayFragment overlayFragment = OverlayFragment.newInstance(toShow);
                        try {
                            overlayFragment.show(fragmentManager, OverlayFragment.class.getCanonicalName());
                        } catch (IllegalStateException e) {
                            // It may fail when the parent activity is not at foreground any more.
                            dismissMessageOnActivity(parent, toShow);
                        }
                        break;
                    case HTML:
                        Log.v("Sending intent for HTML InApp message.");
                        String tag = HtmlMessageFragment.class.getCanonicalName();
                        // An HTML fragment found under the same tag stops this attempt; the early
                        // return must release the permit because the release at the end of the
                        // runnable is skipped.
                        Fragment previousFragment = fragmentManager.findFragmentByTag(tag);
                        if (previousFragment != null) {
                            Log.v("Fragment for " + tag + " has been already instantiated.");
                            mSemaphore.release();
                            return;
                        }
                        // This only checks the Silver Egg parameters and queues the markup fetch;
                        // the fragment appears later, after the permit below has already been
                        // released.
                        showHtmlInAppAction(toShow, fragmentManager, parent, event.getProperties());
                        break;
                    default:
                        // An unknown kind is unregistered from the Activity before the assertion,
                        // so the Activity is not left blocked.
                        dismissMessageOnActivity(parent, toShow);
                        Assert.assertFailed("Unrecognized message type " + inAppKind + " can't be shown");
                }

                // Reached after every kind that breaks out of the switch, which frees the next
                // queued selection.
                mSemaphore.release();
            }
        });
        // True means the display was posted to the UI thread, not that the message became visible;
        // the UI step can still refuse or fail.
        return true;
    }

    /**
     * Called on the UI thread with the message already registered on the Activity; every failure
     * path below removes that registration, directly here or through a UI-thread post from the
     * background task.
     */
    private void showHtmlInAppAction(final InAppMessage toShow, final FragmentManager fragmentManager, final Activity activity,
                                     @Nullable final Map<String, Object> eventProperties) {

        // The cookie and product key are read once, on the calling thread, and captured, so the
        // background fetch and the fragment use the same values.
        final String silverEggCookie = SilverEggIntegration.getCookie();
        final String silverEggProdKey = SilverEggIntegration.getProdKey();

        // A Silver Egg message lacking its required parameters is dropped before any network work;
        // this runs on the UI thread, so the direct dismiss is allowed.
        if (SilverEggIntegration.isSilverEggMessage(toShow) && !SilverEggIntegration.hasRequiredParameters(toShow, silverEggCookie)) {
            Log.w("InAppMessageManager#showHtmlInAppAction: The required parameters for Silver Egg have not been set.");
            dismissMessageOnActivity(activity, toShow);
            return;
        }

        // The markup fetch is queued on the same single-threaded executor as selection, so it runs
        // after any selection task already waiting there.
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MarkupStore.HtmlMessage message;
                if (SilverEggIntegration.isSilverEggMessage(toShow)) {
                    message = MarkupStore.getInstance().fetchMarkupUrgent(toShow, silverEggCookie, silverEggProdKey, false);
                } else {
                    message = MarkupStore.getInstance().fetchMarkupUrgent(toShow);
                }
                // A null result means the fetch failed; the dismiss is posted because this code
                // runs off the UI thread.
                if (message == null) {
                    Log.e("InAppMessageManager#showHtmlInAppAction: An error occurred.");
                    dismissMessageOnActivityOnUiThread(activity, toShow);
                    return;
                }

                MessageApiResponse response = message.getMessageApiResponse();
                final String markupString = response.results.message.renderedHtml;
                final String metadata = response.results.message.metadata;
                // An empty rendered body is treated as nothing to show and frees the Activity
                // without logging an error.
                if (markupString.isEmpty()) {
                    dismissMessageOnActivityOnUiThread(activity, toShow);
                    return;
                }

                String rewritedMarkup = markupString;

                // Silver Egg messages display the markup with their replacements applied; all
                // other messages use the rendered HTML unchanged.
                if (SilverEggIntegration.isSilverEggMessage(toShow)) {

                    rewritedMarkup = message.getReplacedMarkupForSilverEgg();
                }

                // Both the response flag and a non-blank message are required; if either fails,
                // the else branch logs which one and frees the Activity.
                if (response.success && response.results.message.isBlank() == false) {
                    // Success only if everything succeeded
                    final HtmlMessageFragment htmlMessageFragment;

                    // The fragment is built on the background thread and only shown on the UI
                    // thread below.
                    htmlMessageFragment = HtmlMessageFragment.newInstance(toShow, rewritedMarkup, metadata, silverEggCookie, message.getSilverEggMessage(), eventProperties);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                htmlMessageFragment.show(fragmentManager, HtmlMessageFragment.class.getCanonicalName());
                            } catch (IllegalStateException e) {
                                // It may fail when the parent activity is not at foreground any more.
                                dismissMessageOnActivity(activity, toShow);
                            }
                        }
                    });
                } else {
                    // At this point either success was false or the message was blank; the log
                    // tells the two cases apart.
                    if (response.success) {
                        Log.e("Message API: Received HTML is blank.");
                    } else {
                        Log.e("Message API: Response parameter 'success'=false");
                    }
                    dismissMessageOnActivityOnUiThread(activity, toShow);
                }
            }
        });
    }

    /**
     * Lets background code free an Activity while keeping all map changes on the UI thread.
     */
    private void dismissMessageOnActivityOnUiThread(final Activity activity, final InAppMessage message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissMessageOnActivity(activity, message);
            }
        });
    }

    /**
     * Delegates to the message list, which archiveProperties and unarchiveProperties also use.
     */
    public void setArchivePropertiesEnabled(boolean archivePropertiesEnabled) {
        mInAppMessageList.setArchivePropertiesEnabled(archivePropertiesEnabled);
    }

    /**
     * Wrapper method from InAppMessageList
     */
    public void archiveProperties(boolean isAsync) {
        mInAppMessageList.archiveProperties(isAsync, Utils.getApplication());
    }

    /**
     * Wrapper method.
     */
    public void unarchiveProperties() {
        mInAppMessageList.unarchiveProperties(Utils.getApplication());
    }

    /**
     * Wrapper method.
     */
    public void refreshUnseenMessages(JSONArray jsonArray) {
        mInAppMessageList.refreshUnseenMessages(jsonArray, Utils.getApplication());
    }

    /**
     * Wrapper method.
     */
    public void resetupMessageList(JSONArray jsonArray) {
        // Same refresh as refreshUnseenMessages, followed by a restart, so the prefetch snapshot
        // is taken from the new list.
        mInAppMessageList.refreshUnseenMessages(jsonArray, Utils.getApplication());
        restartBackgroundDownload();
    }

    /**
     * Save message as shown.
     */
    public void treatMessageAsShown(InAppMessage inAppMessage, Activity activity, String metadata) {

        // in-app message is sure to exist.
        if (inAppMessage == null) {
            Assert.assertFailed("Failed to save In-App message status: something goes wrong while tracking shown message");
            return;
        }

        // The application context of the given Activity is preferred, with the global application
        // as the fallback when no Activity is passed, as the control-group and banner paths do.
        Context context;
        if (activity != null) {
            context = activity.getApplicationContext();
        } else {
            context = Utils.getApplication();
        }

        if (context == null) {
            Assert.assertFailed("Failed to save In-App message status: something goes wrong while tracking shown message");
            return;
        }

        InAppMessageManager inAppMessageManager = InAppMessageManager.getInstance();
        if (inAppMessageManager == null) {
            Assert.assertFailed("Failed to save In-App message status: something goes wrong while tracking shown message");
            return;
        }

        // The list is updated first, marked shown and removed from the unseen set, then archived
        // asynchronously, so the message cannot be chosen again before tracking happens.
        mInAppMessageList.markMessageShown(inAppMessage);
        inAppMessageManager.removeUnseenMessageById(inAppMessage.getId());
        inAppMessageManager.archiveProperties(true);

        // Null or empty metadata gives null properties; any other string is parsed with
        // JSONUtils.toMap, so a JSON object like {"a":1} becomes a map with key a.
        Map<String, Object> eventProperties = ((metadata == null || metadata.isEmpty()) ? null : JSONUtils.toMap(metadata));

        // Tracking runs last, after the shown state is saved and archiving has been queued.
        Stage.stage().tracker().trackInAppMessageWasPresented(inAppMessage, eventProperties);
    }

    void removeUnseenMessageById(String id) {
        mInAppMessageList.removeUnseenMessageById(id);
    }

    /**
     * Clear the list for fresh start.
     */
    public void clear() {
        mInAppMessageList.clear();
    }

    /**
     * Start background downloading.
     */
    public void startBackgroundDownload() {
        // Any current downloader is flagged to stop before the new one starts; the old loop ends
        // at its next message check while the new task waits on the shared executor.
        synchronized (resetDownloaderLock) {
            if (mBackgroundDownloader != null) {
                mBackgroundDownloader.stop();
            }

            mBackgroundDownloader = new BackgroundDownloader();
            mBackgroundDownloader.start(this);
        }
    }

    /**
     * Stop background downloading, and discard all the networking tasks in queue (if exist).
     */
    public void stopBackgroundDownload() {
        synchronized (resetDownloaderLock) {
            if (mBackgroundDownloader != null) {

                // Queued precaching in both stores is cancelled before the flag is set, so pending
                // network tasks are dropped, not just later loop iterations.
                ImageStore.getInstance(Utils.getApplication()).cancelPrecachingTasks();
                MarkupStore.getInstance().cancelPrecachingTasks();

                mBackgroundDownloader.stop();
                mBackgroundDownloader = null;
            }
        }
    }

    /**
     * Stop the current background download and immediately start a new one.
     */
    public void restartBackgroundDownload() {
        synchronized (resetDownloaderLock) {
            // Java monitors are reentrant, so the nested synchronized blocks in stop and start run
            // while this lock is held, and no other thread can start a downloader between the two
            // calls.
            stopBackgroundDownload();
            startBackgroundDownload();
        }
    }

    /**
     * Prefetches images and markup for unseen messages in the background; each instance runs once
     * and is stopped through its own flag.
     */
    private static class BackgroundDownloader {
        /**
         * Static and single-threaded, so tasks from a stopped downloader and its replacement never
         * run at the same time.
         */
        private static ExecutorService sExecutorService = Utils.newSingleThreadExecutor(BackgroundDownloader.class.getCanonicalName());
        // limits the number of background downloads
        private static final int BACKGROUND_DOWNLOAD_LIMIT = 10;
        /**
         * Read and written only through the synchronized isStopped and stop, so a stop from
         * another thread is seen at the next check.
         */
        private boolean mIsStopped = false;

        private synchronized void start(final InAppMessageManager inAppMessageManager) {
            if (inAppMessageManager == null) {
                Assert.assertFailed("inAppMessageManager is null");
                return;
            }

            Log.v("BackgroundDownloader started");
            // The unseen list is cloned on the calling thread, so refreshes made while the
            // download runs do not change this run.
            final List<InAppMessage> inAppMessageList = inAppMessageManager.mInAppMessageList.getClonedUnseenMessages();

            sExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    ImageStore imageStore = ImageStore.getInstance(Utils.getApplication());
                    MarkupStore markupStore = MarkupStore.getInstance();

                    // Both caches are trimmed to the snapshot before downloading, so data for
                    // messages no longer unseen is dropped first.
                    imageStore.shrinkFileCache(inAppMessageList);
                    markupStore.shrinkCache(inAppMessageList);

                    for (InAppMessage message : inAppMessageList) {
                        // Checked once per message, so a stop takes effect before the next
                        // message, never partway through one.
                        if (isStopped()) {
                            return;
                        }

                        Panel panel = message.getPanel();
                        if (panel == null) {
                            // This skips only this message. Later messages in the snapshot are
                            // still prefetched.
                            continue;
                        }

                        imageStore.fetchPanelImageDelayed(panel);
                        // Only messages with a panel count toward the limit; on the tenth, stop
                        // sets the flag, that message still gets its markup fetched, and the next
                        // check ends the loop. With twelve panel messages, ten are prefetched.
                        if (++count >= BACKGROUND_DOWNLOAD_LIMIT) {
                            Log.v("BackgroundDownloader reached the limit");
                            BackgroundDownloader.this.stop();
                        }

                        // Markup is fetched only for messages with a panel, because the continue
                        // above skips this line as well.
                        markupStore.fetchMarkupDelayed(message);
                    }

                }
            });
        }

        /**
         * Synchronized so that the task thread sees a flag set by stopBackgroundDownload on
         * another thread.
         */
        private synchronized boolean isStopped() {
            return mIsStopped;
        }

        /**
         * Only sets the flag; it does not interrupt a download already in progress.
         */
        private synchronized void stop() {
            Log.v("BackgroundDownloader stopped");
            mIsStopped = true;
        }
    }
}
