/*
 * Shows icon-message campaigns over whichever activity is in front, and remembers which icons each
 * user has dismissed for good. loadIconDataSetsFromRawString decodes campaigns from a Base64 JSON
 * array, keeps any icon already on screen, replays events buffered since startCollectingEvents,
 * precaches images and presents the visible icons. Each IconContainer moves between Idle,
 * Preparing, Waiting, Presenting and Dismissing. presentIcon either uses a cached bitmap or races
 * a download against a timer, and actualImmediatePresent adds an IconFragment on the UI thread and
 * reports back through Stage.stage().iconPresenter(). Image fetching, per-user blacklist storage
 * and URL opening go through a delegate, and debut must run before anything else because it
 * creates the collections.
 */
package io.repro.android.actor;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.Nullable;

import io.repro.android.L;
import io.repro.android.Repro;
import io.repro.android.UniversalLinkVolatileStorage;
import io.repro.android.actor.util.UserAnnotation;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.IconFragment;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.model.IconPanel;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.util.ImageUtils;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class ActorIconPresenter extends AbstractActor implements ActorIconPresenterInterface {
    /**
     * Seam for the presenter's image, storage and URL side effects; debut installs
     * ActorIconPresenterDefaultDelegate when given null.
     */
    public interface ActorIconPresenterDelegateInterface {
        void openURL(Application application, String url);

        /**
         * Must eventually call callback.completed, with the content or with null on failure;
         * presentIcon turns null into a rejected promise, which drops the icon for the session.
         */
        void downloadAuxiliaryContentForIcon(Application application, final IconContainer icon,
                                             AuxiliaryIconContentDownloadCallback callback);

        void precacheAuxiliaryContentForIcon(Application application, final IconContainer icon);

        void cancelAllAuxiliaryDownloadTasks(Application application);

        void addBlacklistEntry(Application application, String userAnnotation, String uid, Date date);

        @Nullable
        Map<String, Date> loadBlacklistForUser(Application application, String userAnnotation);
    }

    /**
     * A null content argument signals failure, not an empty result.
     */
    public interface AuxiliaryIconContentDownloadCallback {
        void completed(@Nullable Object content);
    }

    /**
     * Stores blacklists in one private SharedPreferences file per user and fetches icon images
     * through ImageStore.
     */
    static class ActorIconPresenterDefaultDelegate implements ActorIconPresenterDelegateInterface {
        /**
         * The preference file name is this prefix plus the 40-character uppercase hex SHA-1 of the
         * user annotation.
         */
        public static final String SHARED_PREFERENCE_ICON_PREFIX = "io.repro.icon.";

        @Override
        public void openURL(final Application application, final String url) {
            final Uri uri;
            try {
                uri = Uri.parse(url);
            } catch (IllegalArgumentException e) {
                L.Warn("Can't parse ICON URL: %s", url);
                return;
            }

            // Both the universal-link callback and startActivity run on the main looper, whatever
            // thread calls openURL.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    // URLs matching a registered universal-link pattern go to the app's callback
                    // instead of a system intent; if no callback is set the URL is simply not
                    // opened.
                    if (UniversalLinkVolatileStorage.getInstance().isMatchUniversalLinkUrlPattern(url)) {
                        Repro.OpenUrlCallback openUrlCallback = UniversalLinkVolatileStorage.getInstance().getOpenUrlCallback();
                        if (openUrlCallback != null) {
                            openUrlCallback.onOpened(uri);
                        }
                    } else {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            // NEW_TASK is required because the intent is started from an
                            // Application context rather than an Activity; Android rejects such
                            // starts without it.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            application.startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            L.Error("Icon Open failed", e);
                        }
                    }
                }
            });
        }

        @Override
        public void downloadAuxiliaryContentForIcon(final Application application, final IconContainer icon,
        		final AuxiliaryIconContentDownloadCallback callback) {
            // The callback fires on the shared background queue's thread, not on the caller's
            // thread.
            AbstractActor.commonBackgroundQueue.execute(new Runnable() {
                @Override
                public void run() {
                    ImageStore imageStore = ImageStore.getInstance(application);
                    if (imageStore == null) {
                        // Reporting null right away makes the promise reject immediately instead
                        // of waiting for the presentation timeout.
                        callback.completed(null);
                    } else {
                        // Fetches urgently, then reads the image back from the store; a null pair
                        // means the fetch produced nothing.
                        imageStore.fetchPanelImageUrgent(icon.getPanel());
                        Pair<String, Bitmap> imageNameAndData = imageStore.getPanelImage(icon.getPanel());
                        callback.completed(imageNameAndData == null ? null : imageNameAndData.second);
                    }
                }
            });
        }

        @Override
        public void precacheAuxiliaryContentForIcon(Application application, final IconContainer icon) {
            if (application == null) {
                L.Warn("ICON: Can't precache auxiliary content before application injection.");
                return;
            }

            final ImageStore imageStore = ImageStore.getInstance(application);

            // Registers the image URL as a cache-shrink exception on the calling thread before the
            // background fetch is queued.
            imageStore.addShrinkFileCacheException(icon.getPanel().getImageUrl());

            AbstractActor.commonBackgroundQueue.execute(new Runnable() {
                @Override
                public void run() {
                    // The fetched bitmap is only logged here; presentIcon later reads it through
                    // getIconImageDataFromCache to skip the download path.
                    imageStore.fetchPanelImageDelayed(icon.getPanel());
                    Pair<String, Bitmap> imageNameAndData = imageStore.getPanelImage(icon.getPanel());

                    if (imageNameAndData == null) {
                        L.Warn("ICON: Failed to precache icon image data for: %s", icon.getIconId());
                    } else {
                        L.Trace("ICON: Precached icon image data. ICON: %s, Size: %d x %d", icon.getIconId(),
                                imageNameAndData.second.getWidth(), imageNameAndData.second.getHeight());
                    }
                }
            });
        }

        @Override
        public void cancelAllAuxiliaryDownloadTasks(Application application) {
            if (application == null) {
                return;
            }

            final ImageStore imageStore = ImageStore.getInstance(application);
            if (imageStore != null) {
                // Applies to whatever precaching the store is running, not to one icon.
                imageStore.cancelPrecachingTasks();
            }
        }

        @Override
        public void addBlacklistEntry(Application application, String userAnnotation, String key, Date date) {
            // Each entry maps an icon id to the dismissal time in epoch milliseconds; apply()
            // writes it asynchronously.
            SharedPreferences pref = blacklistPreferences(application, userAnnotation);
            if (pref == null) {
                return;
            }

            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(key, date.getTime());
            editor.apply();

            L.Trace("Saved ICON blacklist entry '%s' for user '%s'", key, userAnnotation);
        }

        @Override
        @Nullable
        public Map<String, Date> loadBlacklistForUser(Application application, String userAnnotation) {
            // Null means the storage could not be opened; the caller then starts with an empty
            // blacklist.
            SharedPreferences pref = blacklistPreferences(application, userAnnotation);
            if (pref == null) {
                return null;
            }

            Map<String, Date> blacklist = new HashMap<>();
            Map<String, ?> kv = pref.getAll();

            for (Map.Entry<String, ?> entry : kv.entrySet()) {
                Object blacklistedAt = entry.getValue();
                // Non-Long values are skipped one by one, so a single malformed entry does not
                // discard the rest of the blacklist.
                if (!(blacklistedAt instanceof Long)) {
                    L.Warn("Ignoring malformed ICON blacklist entry: %s", entry.getKey());
                    continue;
                }
                blacklist.put(entry.getKey(), new Date((Long)blacklistedAt));
            }

            return blacklist;
        }

        /**
         * Returns null when the application has not been injected yet or when hashing or opening
         * the file throws.
         */
        @Nullable
        private SharedPreferences blacklistPreferences(Application application, String userAnnotation) {
            if (application == null) {
                L.Warn("ICON: Can't access the blacklist before application injection.");
                return null;
            }

            try {
                // Users map to files by hash, so all callers with a null annotation share one
                // file, since userAnnotationChangedTo turns null into "".
                String uaSha1 = userAnnotationToSha1(userAnnotation);
                return application.getSharedPreferences(SHARED_PREFERENCE_ICON_PREFIX + uaSha1, Context.MODE_PRIVATE);
            } catch (Exception e) {
                L.Warn("ICON: Failed to open the blacklist storage for user '%s'", userAnnotation);
                return null;
            }
        }

        /**
         * If SHA-1 is unavailable, every user falls back to the same "default" file, and their
         * blacklists merge.
         */
        private String userAnnotationToSha1(String uid) {
            try {
                MessageDigest sha1Digester = MessageDigest.getInstance("SHA-1");
                byte[] hashedBytes = sha1Digester.digest(uid.getBytes(StandardCharsets.UTF_8));
                return byteToHexString(hashedBytes);
            } catch (NoSuchAlgorithmException e) {
                L.Warn("Failed to hash user ID. Will use \"default\"");
                return "default";
            }
        }

        /**
         * Each byte becomes two uppercase hex digits, for example byte 0x0A gives "0A", so a
         * 20-byte SHA-1 gives 40 characters; Locale.US keeps the digits ASCII.
         */
        private String byteToHexString(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format(Locale.US, "%02X", b));
            }
            return sb.toString();
        }
    }

    /**
     * If no image arrives within this time, presentIcon's timer drops the icon for the rest of the
     * session.
     */
    private static final long ICON_IMG_DOWNLOAD_DEFAULT_TIMEOUT_MS = 3000;

    private ActorIconPresenterDelegateInterface delegate;
    private Application application;
    /**
     * Current campaigns. An icon removed from here makes any pending download or timer result for
     * it a no-op.
     */
    private List<IconContainer> sessionIcons;
    /**
     * Non-null only between startCollectingEvents and the next campaign load; while non-null,
     * events are buffered instead of evaluated.
     */
    private List<EventProtocol> preconfigEvents;
    private String currentUserAnnotation;
    /**
     * Permanent per-user blacklist keyed by icon id, mirrored to storage through the delegate.
     */
    private Map<String, Date> presentedBlacklist;
    /**
     * Icon ids blocked until the next campaign load, which clears the set.
     */
    private Set<String> sessionOnceList;
    /**
     * Weak, so a finished activity is not kept alive; a cleared reference counts as no activity in
     * front.
     */
    private WeakReference<Activity> activityInFront;

    /**
     * Must be called before every other method, since the collections and the delegate it creates
     * are used without null checks.
     */
    public void debut(ActorIconPresenterDelegateInterface delegate) {
        this.delegate = (delegate == null) ? new ActorIconPresenterDefaultDelegate() : delegate;
        sessionIcons = new ArrayList<IconContainer>();
        preconfigEvents = null;
        currentUserAnnotation = null;
        presentedBlacklist = new HashMap<String, Date>();
        sessionOnceList = new HashSet<String>();
        activityInFront = new WeakReference<Activity>(null);
    }

    /**
     * Loads the blacklist for the current user, which needs the delegate set by debut and the
     * application just stored.
     */
    public void injectApplication(Application application) {
        this.application = application;
        userAnnotationChangedTo(UserAnnotation.getCurrentUserAnnotationWithLoadingFromUserProfile(application));
    }

    public void startCollectingEvents() {
        preconfigEvents = new ArrayList<EventProtocol>();
    }

    /**
     * Re-entry with the same activity does nothing. A null activity (none in front) parks the icons
     * until one comes.
     */
    public void activityInFrontHasChanged(Activity activity) {
        if (activity == activityInFront.get()) {
            return;
        }
        // Icons parked in Waiting are presented on the new activity. Presenting icons are torn
        // down from the old one without animation and re-presented, or parked again if activity is
        // null.
        activityInFront = new WeakReference<Activity>(activity);
        for (IconContainer icon : sessionIcons) {
            if (!icon.isVisibleOnScreen()) {
                continue;
            }
            if (icon.getState() == IconContainer.PresentationState.Waiting) {
                icon.setState(IconContainer.PresentationState.Preparing);
                actualImmediatePresent(icon);
            }
            // A Waiting icon handled just above is now Preparing or Waiting, so it never also
            // enters this branch.
            if (icon.getState() == IconContainer.PresentationState.Presenting) {
                forceRemoveFromScreenIfVisibleWithAnimation(icon, false);
                icon.setState(IconContainer.PresentationState.Preparing);
                actualImmediatePresent(icon);
            }
        }
    }

    public void userAnnotationChangedTo(String newUserAnnotation) {
        if (newUserAnnotation == null) {
            newUserAnnotation = "";
        }
        // presentedBlacklist is non-null after debut, so this skips the reload only for the same
        // user; for example, null followed by null both become "" and the second call returns
        // here.
        if (newUserAnnotation.equals(currentUserAnnotation) && presentedBlacklist != null) {
            L.Trace("ICON blacklist already loaded for user: '%s'", newUserAnnotation);
            return;
        }

        currentUserAnnotation = newUserAnnotation;

        Map<String, Date> loaded = delegate.loadBlacklistForUser(application, newUserAnnotation);
        // A copy is kept; a null load, as before application injection, yields an empty blacklist,
        // so nothing is blocked permanently until a real load.
        presentedBlacklist = (loaded == null) ? new HashMap<String, Date>() : new HashMap<>(loaded);

        L.Trace("Loaded ICON blacklist for user '%s' with %d entries", newUserAnnotation, presentedBlacklist.size());
    }

    public void loadIconDataSetsFromRawString(String rawIconBetaCampaigns) {
        if (application == null) {
            L.Warn("ICON: Can't load campaigns before application injection.");
            return;
        }

        // Only Presenting icons survive the reload. Preparing or Waiting ones are dropped, and
        // their later download or timer results are ignored by the sessionIcons.contains checks.
        List<IconContainer> oldIcons = new ArrayList<IconContainer>(sessionIcons);
        sessionIcons.clear();

        Set<String> cantReplace = new HashSet<String>();

        for (IconContainer icon : oldIcons) {
            if (icon.getState() == IconContainer.PresentationState.Presenting) {
                sessionIcons.add(icon);
                cantReplace.add(icon.getIconId());
            }
        }

        List<IconContainer> newIcons = parseIconCampaignRawString(rawIconBetaCampaigns);

        for (IconContainer icon : newIcons) {
            // An on-screen icon keeps its current container and fragment; a new campaign with the
            // same id is discarded rather than swapped in under it.
            if (cantReplace.contains(icon.getIconId())) {
                L.Debug("Can't replace icon campaign because it is already on screen: %s", icon);
            } else {
                sessionIcons.add(icon);
            }
        }

        // Every event buffered since startCollectingEvents is replayed in arrival order against
        // every icon, including the ones kept on screen.
        if (preconfigEvents != null) {
            for (IconContainer icon : sessionIcons) {
                for (EventProtocol event : preconfigEvents) {
                    icon.evaluateVisibilityStateAgainstEvent(event);
                }
            }
        }

        for (IconContainer icon : sessionIcons) {
            L.Trace("Preparing icon for presentation: %s", icon);
            delegate.precacheAuxiliaryContentForIcon(application, icon);
        }

        // Ends buffering, so later informAboutEvent calls act immediately.
        preconfigEvents = null;

        // Iterates a snapshot so changes made to sessionIcons while presenting do not disturb the
        // loop.
        for (IconContainer icon : new ArrayList<IconContainer>(sessionIcons)) {
            if (icon.isVisibleOnScreen()) {
                presentIcon(icon);
            }
        }

        //re-arm the once-list
        sessionOnceList.clear();
    }

    /**
     * Never throws. Invalid Base64 or JSON yields an empty list, which makes the load drop every
     * icon that is not on screen; a single bad campaign entry is skipped on its own.
     */
    private List<IconContainer> parseIconCampaignRawString(String rawIconBetaCampaigns) {
        List<IconContainer> result = new ArrayList<IconContainer>();
        try {
            byte[] decoded = Base64.decode(rawIconBetaCampaigns, Base64.DEFAULT);
            JSONArray campaigns = new JSONArray(new String(decoded, StandardCharsets.UTF_8));

            for (int i = 0; i < campaigns.length(); i++) {
                try {
                    // The large-display flag is passed into every container built from this load.
                    result.add(new IconContainer(campaigns.getJSONObject(i), ImageUtils.isLargeDisplay(application)));
                } catch (JSONException e){
                    L.Error("Skipping beta icon campaign: failed to create ICON: %s", e);
                }
            }
        } catch (Exception e){
            L.Error("Failed to parse beta icon campaigns: %s", e);
        }
        return result;
    }

    /**
     * Before the first campaign load after startCollectingEvents, events are only queued for
     * replay.
     */
    public void informAboutEvent(EventProtocol event) {
        if (preconfigEvents != null) {
            preconfigEvents.add(event);
            return;
        }

        for (IconContainer icon : new ArrayList<IconContainer>(sessionIcons)) {
            // Acts only when the evaluation reports a change, then presents or dismisses according
            // to the icon's new visibility.
            if (icon.evaluateVisibilityStateAgainstEvent(event)) {
                if (icon.isVisibleOnScreen()) {
                    presentIcon(icon);
                } else {
                    dismissIcon(icon);
                }
            }
        }
    }

    /**
     * Gates, in order: the icon must be Idle, not permanently blacklisted, not shown this session,
     * and the application must be injected. A cached bitmap presents at once; otherwise a download
     * races a 3000 ms timer.
     */
    public void presentIcon(final IconContainer icon) {
        if (icon.getState() != IconContainer.PresentationState.Idle) {
            L.Trace("Can't present ICON, state: %s : %s", icon.stateAsString(), icon);
            return;
        }

        if (presentedBlacklist.containsKey(icon.getIconId())) {
            L.Debug("Won't show ICON '%s', already shown (blacklisted)", icon.getIconId());
            return;
        }

        if (sessionOnceList.contains(icon.getIconId())) {
            L.Debug("Won't show ICON '%s', already shown (session once)", icon.getIconId());
            return;
        }
        if (application == null) {
            L.Warn("ICON: Can't present icon before application injection.");
            return;
        }

        // Preparing is the state every later step checks, so a dismissal in the meantime makes the
        // pending present give up.
        icon.setState(IconContainer.PresentationState.Preparing);

        //Retrieving auto precached for checking
        Bitmap cachedImageData = icon.getPanel().getIconImageDataFromCache(application);

        if (cachedImageData != null) {
        	actualImmediatePresent(icon);
        	return;
        }

        // Either promise outcome cancels the timer. If the timer fires first, for example a
        // download finishing at 3500 ms, the icon has already left sessionIcons and the late
        // result is ignored.
        final Promise<Object> promise = makePromise(new PromiseHandler<Object>() {
            @Override
            public void onSuccess(CallbackIdentifier cid, Object result) {
                icon.cancelTimeoutCallback();
                receivedHighPriorityDownloadResponseFor(icon, result);
            }

            @Override
            public void onFailure(CallbackIdentifier cid, Throwable error) {
                icon.cancelTimeoutCallback();
                receivedHighPriorityDownloadErrorFor(icon, error);
            }
        });

        icon.setTimeoutCallback(makeCallback(new CallbackHandler<Object>() {
        	@Override
            public void onExecute(CallbackIdentifier cid, Object param) {
                timerEventForAuxContentDownloadLimitTick(icon);
            }
        }));

        // The timer is armed before the download starts, so even a delegate that never calls back
        // cannot leave the icon in Preparing forever.
        Stage.stage().timer().timedCallAfterDelay(ICON_IMG_DOWNLOAD_DEFAULT_TIMEOUT_MS, icon.getTimeoutCallback());

        icon.setAuxiliaryContentDownloadStartTime(System.currentTimeMillis());
        delegate.downloadAuxiliaryContentForIcon(application, icon, new AuxiliaryIconContentDownloadCallback() {
            @Override
            public void completed(Object content) {
                // Null content is a failure and, through the rejection, drops the icon for the
                // session.
                if (content == null) {
                    promise.rejectWithError(new IllegalStateException("Caching download failed"));
                } else {
                    promise.fulfill(content);
                }
            }
        });
    }

    /**
     * Needs the Preparing state. With no activity in front the icon parks in Waiting until
     * activityInFrontHasChanged supplies one. The outcome is reported asynchronously through
     * overlayWindowHasBeenInitializedFor.
     */
    private void actualImmediatePresent(final IconContainer icon) {
        if (icon.getState() != IconContainer.PresentationState.Preparing) {
            L.Debug("ICON changed state while preparing for present (already dismissed?), was: %s : %s", icon.stateAsString(), icon);
            return;
        }

        final Activity strongActivity = activityInFront.get();
        if (strongActivity == null) {
            icon.setState(IconContainer.PresentationState.Waiting);
            return;
        }

        final IconPanel panel = icon.getPanel();
        final String iid = icon.getIconId();

        //UI setup should be done on the UI thread
        strongActivity.runOnUiThread(new Runnable() {
        	// The lookup runs only on API 26 and newer, where FragmentManager.getFragments exists;
        	// older versions always get null. A match is only logged and a new fragment is still
        	// added.
        	private IconFragment fragmentAlreadyExistInFragmentManager(FragmentManager fragmentManager) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    for (Fragment f: fragmentManager.getFragments()) {
                        if (f instanceof IconFragment) {
                            IconFragment iconFragment = (IconFragment) f;

                            if (icon.getIconId().equals(iconFragment.iconId())) {
                                return iconFragment;
                            }
                        }
                    }
                }
                return null;
        	}

            @Override
            public void run() {
                FragmentManager fragmentManager = strongActivity.getFragmentManager();
                // A missing fragment manager is reported as a null fragment, which drops the icon
                // for the session.
                if (fragmentManager == null) {
                    Stage.stage().iconPresenter().overlayWindowHasBeenInitializedFor(iid, null, strongActivity);
                    return;
                }

                IconFragment recycled = fragmentAlreadyExistInFragmentManager(fragmentManager);
                if (recycled != null) {
                    L.Debug("ICON IconFragment already exists. Trouble incoming for icon: " + icon.getIconId());
                }

                L.Trace("Attempting to show icon message: %s", iid);

                IconFragment iconFragment = IconFragment.newInstance(panel);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Adding to android.R.id.content lays the fragment over the activity's content
                // view.
                transaction.add(android.R.id.content, iconFragment);
                // commit throws IllegalStateException in cases such as after the activity saved
                // its state; that is reported as a failed setup.
                try {
                    transaction.commit();
                    Stage.stage().iconPresenter().overlayWindowHasBeenInitializedFor(iid, iconFragment, strongActivity);
                } catch (IllegalStateException e) {
                    L.Warn("ICON IllegalStateException", e);
                    Stage.stage().iconPresenter().overlayWindowHasBeenInitializedFor(iid, null, strongActivity);
                }
            }
        });
    }

    /**
     * Linear scan that returns the first icon with the id, or null once the icon has been removed
     * from the session.
     */
    private IconContainer getIconForIconId(String ref) {
        for (IconContainer icon : sessionIcons) {
            if (icon.getIconId().equals(ref)) {
                return icon;
            }
        }
        return null;
    }

    /**
     * A null fragment drops the icon for the session. Otherwise the fragment and activity are
     * stored before the state check, so that hard removal can also tear down the fragment that was
     * just added.
     */
    public void overlayWindowHasBeenInitializedFor(String iconId, @Nullable IconFragment fragment, Activity activity) {
        IconContainer icon = getIconForIconId(iconId);
        if (icon == null) {
            L.Debug("ICON was removed from session list while UI preparation, giving up.");
            return;
        }

        if (fragment == null) {
            L.Debug("ICON UI fragment initialization failed for icon: %s, will give up this session", iconId);
            hardRemoveFromScreenAndSessionIcons(icon);
            return;
        }

        icon.setActivity(activity);
        icon.setFragment(fragment);
        // A state other than Preparing here means the icon was dismissed or changed while the UI
        // was being built.
        if (icon.getState() != IconContainer.PresentationState.Preparing) {
            L.Assert("Icon (%s) in preparation had unexpected state change to '%s'. Ignoring.",
                    icon.getIconId(), icon.stateAsString());
            hardRemoveFromScreenAndSessionIcons(icon);
            return;
        }

        icon.setState(IconContainer.PresentationState.Presenting);
        L.Debug("Presenting ICON '%s' on screen...", icon);
    }

    /**
     * Swaps in a replacement fragment for an icon. If the icon is no longer in the session, the
     * orphan fragment is torn down without animation on its activity's UI thread.
     */
    public void newFragmentForIconWasCreated(String iconId, final IconFragment fragment, final Activity activity) {
        IconContainer icon = getIconForIconId(iconId);
        if (icon == null) {
            L.Warn("ICON iconId not found for replacing fragment, will tear down");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.tearDownWithAnimation(false);
                }
            });
            return;
        }

        icon.setFragment(fragment);
        icon.setActivity(activity);
    }

    /**
     * Any failure reported by the UI drops the icon for the rest of the session.
     */
    public void informAboutFailureToPresent(String iconId) {
        L.Error("ICON Icon UI setup failed for: %s", iconId);
        IconContainer icon = getIconForIconId(iconId);

        if (icon == null) {
            return;
        }

        hardRemoveFromScreenAndSessionIcons(icon);
    }

    /**
     * Accepts any state. It tears down with animation, forces the icon invisible and returns it to
     * Idle, so a later event can present it again unless it is blacklisted.
     */
    public void dismissIcon(IconContainer icon) {
        switch (icon.getState()) {
            case Presenting:
                L.Trace("Will hide Icon which was presenting: %s", icon);
                break;

            case Dismissing:
                L.Trace("Will remove Icon after presenting: %s", icon);
                break;

            case Preparing:
                L.Trace("Will remove Icon before presenting: %s", icon);
                break;

            default:
                L.Warn("Caught Icon in strange state: %s : %s", icon.stateAsString(), icon);
                break;
        }

        forceRemoveFromScreenIfVisibleWithAnimation(icon, true);
        icon.forceVisibilityToInvisible();
        icon.setState(IconContainer.PresentationState.Idle);
    }

    /**
     * Removing the icon from sessionIcons is what makes late download, timer and UI callbacks
     * no-ops; it comes back only if a later campaign load includes it again.
     */
    private void hardRemoveFromScreenAndSessionIcons(IconContainer icon) {
        L.Trace("ICON Will give up on presenting for this session: %s", icon);
        sessionIcons.remove(icon);
        forceRemoveFromScreenIfVisibleWithAnimation(icon, false);
    }

    /**
     * References are cleared before the teardown is posted, so repeated calls tear a fragment down
     * at most once; nothing happens if either reference is missing.
     */
    private void forceRemoveFromScreenIfVisibleWithAnimation(IconContainer icon, final boolean withAnimation) {
        final Activity activity = icon.getActivity();
        final IconFragment fragment = icon.getFragment();

        icon.setFragment(null);
        icon.setActivity(null);

        if (activity == null || fragment == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.tearDownWithAnimation(withAnimation);
            }
        });
    }

    /**
     * Applies only while the icon is still in the session and still Preparing; otherwise a
     * dismissal or timeout already decided its fate.
     */
    private void receivedHighPriorityDownloadResponseFor(IconContainer icon, Object responseData) {
        if (!sessionIcons.contains(icon)) {
            L.Trace("Out of bounds ICON cache download task detected. Ignoring.");
            return;
        }

        if (icon.getState() != IconContainer.PresentationState.Preparing) {
            L.Trace("ICON download finished out of bounds. Ignoring.");
            return;
        }

        actualImmediatePresent(icon);
    }

    /**
     * Same guards as a successful response; a failure on a live, Preparing icon drops it for the
     * session.
     */
    private void receivedHighPriorityDownloadErrorFor(IconContainer icon, Throwable error) {
        if (!sessionIcons.contains(icon)) {
            L.Trace("Out of bounds ICON cache download failure detected. Ignoring.");
            return;
        }

        if (icon.getState() != IconContainer.PresentationState.Preparing) {
            return;
        }

        L.Debug("ICON download failed for %s: %s", icon, error);
        hardRemoveFromScreenAndSessionIcons(icon);
    }

    /**
     * Fires after ICON_IMG_DOWNLOAD_DEFAULT_TIMEOUT_MS unless a promise outcome cancelled it
     * first.
     */
    private void timerEventForAuxContentDownloadLimitTick(IconContainer icon) {
        if (!sessionIcons.contains(icon)) {
            L.Trace("Received out of bounds ICON presentation timer. Ignoring.");
            return;
        }

        if (icon.getState() != IconContainer.PresentationState.Preparing) {
            return;
        }

        L.Warn("ICON image download timeout reached: %s", icon);
        hardRemoveFromScreenAndSessionIcons(icon);
    }

    public void cancelAllCacheDownloadTasks() {
        delegate.cancelAllAuxiliaryDownloadTasks(application);
    }

    /**
     * Uses the fragment's own activity because the container no longer holds one; if the fragment
     * is detached, nothing is torn down.
     */
    private void secureFragmentTearDownForExceptionalCase(final IconFragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.tearDownWithAnimation(false);
                }
            });
        }
    }

    /**
     * Handles a tap. Repeat taps while Dismissing are ignored, and taps in any other
     * non-Presenting state hard-remove the icon. Blacklisting happens before the CTA. For example,
     * a persistent panel tapped on its primary button tracks the event, opens the URL and stays
     * Presenting; its dismiss button dismisses it.
     */
    public void inAppMessageUiResponseReceived(final DismissalResponse response, String iconId, final IconFragment fragment) {
        IconContainer icon = getIconForIconId(iconId);
        if (icon == null) {
            L.Trace("ICON was removed from session list. Should also be removed from screen.");
            secureFragmentTearDownForExceptionalCase(fragment);
            return;
        }

        L.Debug("ICON received touch event '%s' for icon: %s", response, icon);

        if (icon.getState() != IconContainer.PresentationState.Presenting) {
            if (icon.getState() == IconContainer.PresentationState.Dismissing) {
                L.Trace("Received multiple ICON Tab events. Tracking only the first. Icon in state: %s", icon.stateAsString());
            } else {
                L.Error("Received ICON tab in impossible state. Hard remove Icon in state: %s for icon %s",
                        icon.stateAsString(), icon);
                secureFragmentTearDownForExceptionalCase(fragment);
                hardRemoveFromScreenAndSessionIcons(icon);
            }
            return;
        }

        IconPanel panel = icon.getPanel();

        // A permanent blacklist also sets the session-once entry. The in-memory map takes effect
        // at once, and the delegate persists it under currentUserAnnotation.
        if (panel.shouldBlacklistForSession() || panel.shouldBlacklistForever()) {
            sessionOnceList.add(icon.getIconId());

            if (panel.shouldBlacklistForever()) {
                Date bdate = new Date();
                presentedBlacklist.put(icon.getIconId(), bdate);
                delegate.addBlacklistEntry(application, currentUserAnnotation, icon.getIconId(), bdate);
            }
        }

        if (response == DismissalResponse.PRIMARY_BUTTON) {
            if (panel.getCtaEvent() != null && !panel.getCtaEvent().isEmpty()) {
                Map<String, Object> properties = new HashMap<String, Object>();
                // The tracked CTA event always carries the icon id under "icon_message_id".
                properties.put("icon_message_id", icon.getIconId());
                Stage.stage().tracker().trackCustomEvent(panel.getCtaEvent(), properties);
            }
            if (panel.getCtaUrl() != null && !panel.getCtaUrl().isEmpty()) {
                L.Trace("ICON will open ICON CTA-URL: '%s'", panel.getCtaUrl());
                delegate.openURL(application, panel.getCtaUrl());
            }
        }

        // Non-persistent panels are dismissed by any response, while persistent ones only by the
        // dismiss button.
        if (panel.isPersistent() && response != DismissalResponse.DISMISS_BUTTON) {
            L.Debug("ICON won't dismiss with touch since it is persistent and not a dismiss press");
            return;
        }

        // Setting Dismissing selects the "after presenting" case in dismissIcon, which then
        // returns the icon to Idle.
        icon.setState(IconContainer.PresentationState.Dismissing);
        dismissIcon(icon);
    }

    /**
     * Maps the two known responses to labels and everything else to "Undefined".
     */
    private String dismissalStatusToString(DismissalResponse value) {
        switch (value) {
            case DISMISS_BUTTON:
                return "Dismiss_Button";

            case PRIMARY_BUTTON:
                return "Primary_Button";

            default:
                return "Undefined";
        }
    }
}
