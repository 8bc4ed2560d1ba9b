/*
 * Holds one icon definition parsed into an IconPanel, together with runtime state for it: a
 * presentation state, a visibility flag driven by trigger events, weak links to the hosting
 * activity and fragment, an image download start time and a timeout callback. The constructor
 * rejects any panel whose image URL does not parse. evaluateVisibilityStateAgainstEvent is the
 * only method that can turn visibility on, and its return value tells callers whether anything
 * changed.
 */
package io.repro.android.actor;

import android.app.Activity;

import androidx.annotation.Nullable;

import io.repro.android.L;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.IconFragment;
import io.repro.android.message.model.IconPanel;
import io.repro.android.message.trigger.EventProtocol;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IconContainer  {
    public enum PresentationState {
        Idle,
        Preparing,
        Waiting,
        Presenting,
        Dismissing,
    }

    /** アクティビティ*/
    public Activity getActivity() {
        // Returns null both when setActivity was never called and when the activity has since been
        // garbage-collected, so callers must check.
        return (null == this.activity) ? null : this.activity.get();
    }
    public void setActivity(final Activity activity) {
        // The weak reference keeps this container from holding the activity in memory; passing
        // null leaves a reference whose get returns null.
        this.activity = new WeakReference<>(activity);
    }

    /** フラグメント*/
    private WeakReference<IconFragment> fragment;
    public @Nullable IconFragment getFragment() {
        return (null == this.fragment) ? null : this.fragment.get();
    }
    public void setFragment(IconFragment fragment) {
        this.fragment = new WeakReference<>(fragment);
    }


    /** ICON-ID、グループ名 */
    public String getIconId() { return this.panel.getIconId();}

    public String getGroupId() {
        return panel.getIconGroup();
    }


    /**
     * コンストラクタ
     *
     */
    public IconContainer(final JSONObject jPanel, final boolean isLargeDisplay) throws JSONException {
        panel = new IconPanel(jPanel,isLargeDisplay);

        URL url = null;
        try {
            // A malformed image URL is rethrown as JSONException, so a bad panel fails with the
            // same exception type as bad JSON and no container is created.
            url = new URL(panel.getImageUrl());
        }
        catch (MalformedURLException mue) {
            throw new JSONException("invalid 'image_url' value: " + panel.getImageUrl());
        }
        this.auxiliaryContentUrl = url;

        L.Trace("%s", panel.toString());
    }



    /** Aux-URL */
    private final URL auxiliaryContentUrl;
    public URL getAuxiliaryContentUrl() {
        return this.auxiliaryContentUrl;
    }



    /** 表示状態 */
    private PresentationState state = PresentationState.Idle;
    public String stateAsString() {
        switch (this.state) {
            case Idle: return "Idle";
            case Preparing: return "Preparing";
            case Waiting: return "Waiting";
            case Presenting: return "Presenting";
            case Dismissing: return "Dismissing";
        }
        // Every current constant returns above; this line exists because Java requires a return
        // after the switch.
        return this.state.name();
    }


    /** 可視状態フラグ。
     * 常に不可視状態からスタートする。
     * 表示トリガーイベントで可視、非表示トリガーイベントで不可視に変化する。
     */
    private boolean visibleOnScreen;
    /**
     * Show conditions are applied before hide ones, so an event listed in both leaves the icon
     * invisible. Returns true only on a change: from invisible, a show event returns true, and the
     * same event again returns false.
     */
    public boolean evaluateVisibilityStateAgainstEvent(final EventProtocol event) {
        final boolean wasVisibleBeforeEval = this.visibleOnScreen;

        final List<String> showEventConds = panel.getScreenShowOn();
        final List<String> hideEventConds = panel.getScreenHideOn();

        // 表示/非表示トリガーイベント自体は、イベントの種別によらず判定される
        if (showEventConds.contains(event.getName())) {
            this.visibleOnScreen = true;
        }
        if (hideEventConds.contains(event.getName())) {
            this.visibleOnScreen = false;
        }
        return (wasVisibleBeforeEval != this.visibleOnScreen);
    }
    /**
     * Clears the flag without reporting whether it changed, unlike
     * evaluateVisibilityStateAgainstEvent.
     */
    public void forceVisibilityToInvisible() {
        this.visibleOnScreen = false;
    }

    public String toString() {
        return String.format("ICON: ID: '%s', GID: '%s', Aux-URL: '%s'",
                getIconId(), getGroupId(), auxiliaryContentUrl);
    }


    /** 内容 */
    private final IconPanel panel;
    public IconPanel getPanel() {
        return panel;
    }


    public PresentationState getState() {
        return state;
    }

    /**
     * Package-private, so only classes in this package can change the state.
     */
    void setState(PresentationState state) {
        this.state = state;
    }

    public boolean isVisibleOnScreen() {
        return visibleOnScreen;
    }

    private long auxiliaryContentDownloadStartTime;

    public long getAuxiliaryContentDownloadStartTime() {
        return this.auxiliaryContentDownloadStartTime;
    }

    void setAuxiliaryContentDownloadStartTime(long auxiliaryContentDownloadStartTime) {
        this.auxiliaryContentDownloadStartTime = auxiliaryContentDownloadStartTime;
    }

    private WeakReference<Activity> activity;
    private AbstractActor.Callback<Object> timeoutCallback;

    public AbstractActor.Callback<Object> getTimeoutCallback() {
        return timeoutCallback;
    }

    /**
     * Aborts without clearing the field, so getTimeoutCallback still returns the aborted callback
     * afterwards; with no callback set, nothing happens.
     */
    public void cancelTimeoutCallback() {
        if (timeoutCallback != null) {
            timeoutCallback.abort();
        }
    }

    public void setTimeoutCallback(AbstractActor.Callback<Object> callback) {
        timeoutCallback = callback;
    }



}
