/*
 * Downloads the markup of one in-app message from its message API URL as an executor task, then
 * parses it and caches it in MarkupStore. Each instance is a single attempt whose fixed trial
 * number picks both a sleep before the request and the request timeout, so a retry needs a new
 * task. Cancellation comes either through cancel, which cancels the current request, or through an
 * interrupt of the sleep. A successful attempt removes the other tasks for the same message before
 * caching the result.
 */
package io.repro.android.message.data;

import android.annotation.TargetApi;

import io.repro.android.Log;
import io.repro.android.http.request.Request;
import io.repro.android.http.request.ResponsiveURLRequest;
import io.repro.android.http.response.Response;
import io.repro.android.message.model.InAppMessage;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MarkupStoreにおけるHtmlMessage（マークアップ）の非同期ダウンロードを担うクラスです。
 */
@SuppressWarnings("WeakerAccess")
public class MarkupFetchTask implements TaskExecutor.Task<MarkupStore.HtmlMessage> {
    /** ダウンロードタイムアウト(msec): 至急時 */
    static public final int FETCH_TIMEOUT_MILLIS_URGENT = 2000;
    /** ダウンロードの再施行回数 */
    static public final int MAX_DOWNLOAD_TRIAL_NUM = 4;

    private final InAppMessage mInAppMessage;

    /**
     * Guards mRequest between execute on the worker thread and cancel called from other threads.
     */
    private final Object mRequestLock = new Object();
    @SuppressWarnings("FieldCanBeLocal")
    private ResponsiveURLRequest mRequest;
    private TaskExecutor.Priority mPriority;
    /**
     * Trial number starting at 1. Values 1 to 4 select the retry schedule; any other value gets no
     * wait and the base timeout.
     */
    private final int mTryingCount;

    MarkupFetchTask(InAppMessage inAppMessage, TaskExecutor.Priority priority, int tryingCount)
    {
        mInAppMessage = inAppMessage;
        mRequest = new ResponsiveURLRequest();
        mPriority = priority;
        mTryingCount = tryingCount;
    }

    public InAppMessage getInAppMessage(){
        return mInAppMessage;
    }

    /**
     * Wait before each trial is 0, 3 s, 10 s and 30 s for trials 1 to 4. For example, trial 3
     * sleeps 10000 ms before calling the API.
     */
    private int getIntervalMillis( int trial ){
        switch( trial ){
            case 1: return 0;
            case 2: return 3000;
            case 3: return 10000;
            case 4: return 30000;
        }
        return 0;
    }

    // wait()と異なりsleepなのでnotifyAllでは起きない。
    private void waitRetryInterval( int trial ) throws InterruptedException{
        Thread.sleep( getIntervalMillis(trial) );
    }

    /**
     * Timeout per trial grows from the 2000 ms base: 2000, 2000, 4000 and 6000 ms for trials 1 to
     * 4.
     */
    private int getTimeoutMillis( int trial ){
        switch( trial ){
            case 1: return MarkupFetchTask.FETCH_TIMEOUT_MILLIS_URGENT;
            case 2: return MarkupFetchTask.FETCH_TIMEOUT_MILLIS_URGENT;
            case 3: return MarkupFetchTask.FETCH_TIMEOUT_MILLIS_URGENT*2;
            case 4: return MarkupFetchTask.FETCH_TIMEOUT_MILLIS_URGENT*3;
        }
        return MarkupFetchTask.FETCH_TIMEOUT_MILLIS_URGENT;
    }

    /**
     * Returns the body as a string only for a 2xx response with a non-empty body. A missing URL, a
     * timeout, an I/O or state error, a null response, an error status or an empty body all give
     * null.
     */
    private String callMessageApi(){
        String url = getInAppMessage().buildMessageApiURL();
        if ( url == null ) {
            return null;
        }

        // The same value bounds the whole request as well as its connect and read phases.
        final int millis = getTimeoutMillis( mTryingCount );
        final Response response;
        try{
            response = mRequest.performRequestWithTimeout(buildGetRequest(millis, url), millis, false);
        } catch (ResponsiveURLRequest.TimeoutException tre) {
            Log.e("MarkupStore: Timeout expired. The connection has been terminated. (ID: " + mInAppMessage.getId() + ")");
            return null;
        } catch (IOException | IllegalStateException e) {
            Log.e("MarkupStore: An error occurred while fetching a message. (ID: " + mInAppMessage.getId() + ")", e);
            return null;
        }

        if( response == null ) {
            Log.v("MarkupStore: Failed to do pre-caching because its response is empty. (ID: " + mInAppMessage.getId() + ")");
            return null;
        }

        final int status = response.getStatus();
        if ( status >= 200 && status < 300 )
        {   // 以下はstatusが200-299の場合（=コンテンツを取得できた場合）の処理
            final byte[] bytes = response.getResponseBody();
            if (bytes == null) {
                Log.v("MarkupStore: Failed to do pre-caching because its response's byte is zero. (ID: " + mInAppMessage.getId() + ")");
                return null;
            }
            final String parsedString = new String(bytes);
            if (parsedString.isEmpty()) {
                Log.v("MarkupStore: Failed to do pre-caching because its response is empty. (ID: " + mInAppMessage.getId() + ")");
                return null;
            }
            return parsedString;
        }
        else
        {
            Log.v("MarkupStore: Failed to do pre-caching because it returns error status. (ID: " + mInAppMessage.getId() + ", status: " + status + ")" );
            return null;
        }
    }
    private Request buildGetRequest( int timeoutMillis, String url ) {
        return new Request.Builder(Request.HttpMethod.GET, url)
                        .setConnectionTimeout(timeoutMillis)
                        .setReadTimeout(timeoutMillis)
                        .build();
    }

    @Override
    @TargetApi(12)
    public MarkupStore.HtmlMessage execute() {
        {   // キャッシュ済みならダウンロードしない
            MarkupStore.HtmlMessage message = MarkupStore.getInstance().getCachedMarkup(mInAppMessage);
            if (message != null) {
                return message;
            }
        }

        {
            try {
                Log.v("MarkupStore: Wait "+getIntervalMillis(mTryingCount)+" milliseconds from now. (ID: " + mInAppMessage.getId() + ")");
                // Sleeps for this trial's interval. An interrupt from the executor, such as when a
                // HIGHEST task is enqueued, ends the sleep early, and the task then cancels its
                // request and returns null.
                waitRetryInterval(mTryingCount);
                Log.v("MarkupStore: Wait completed. (ID: " + mInAppMessage.getId() + ")");
            }
            catch( InterruptedException e ) {
                Log.v("MarkupStore: Before-download waiting has been canceled. (ID: " + mInAppMessage.getId() + ")");
                mRequest.cancel();
                return null;
            }
        }

        {
            synchronized( mRequestLock ){
                // A cancel that came during the sleep is caught here, before any network call. The
                // fresh request keeps the cancelled flag from reaching a later execute.
                if( mRequest.isCancelled() ){
                    Log.v("MarkupStore: MarkupFetchTask#execute: Cancelled before calling API. (ID: " + mInAppMessage.getId() + ")");
                    mRequest = new ResponsiveURLRequest();
                    return null;
                }
            }
        }

        final String messageApiResponse = callMessageApi();
        if( messageApiResponse == null ) {
            return null;
        }

        final JSONObject jsonMessageApiResponse;
        try {
            // The body must parse as a JSON object; anything else is logged together with the body
            // and yields null.
            jsonMessageApiResponse = new JSONObject( messageApiResponse );
        } catch (JSONException e) {
            Log.e("MarkupStore: couldn't parse response as json. " + messageApiResponse, e);
            return null;
        }

        MessageApiResponse parsedApiResponse = MessageApiResponse.parse(jsonMessageApiResponse);
        // Fails when success is false or the rendered message is blank; the nested branch only
        // picks which of the two to log.
        if ( !parsedApiResponse.success || parsedApiResponse.results.message.isBlank())
        {   // 正常に取得できない場合
            if( parsedApiResponse.success ) {
                Log.e("MarkupStore: Received markup data is blank. (ID: " + mInAppMessage.getId() + ")" );
            } else {
                Log.e("MarkupStore: Response parameter 'success' is false. (ID: " + mInAppMessage.getId() + ")");
            }
            return null;
        }

        MarkupStore markupStore = MarkupStore.getInstance();
        // Runs before caching, so other queued tasks for this message ID, and a running LOWEST
        // one, are dropped. This task is spared because it equals itself.
        markupStore.removeMarkupFetchTasks(mInAppMessage, this);
        final MarkupStore.HtmlMessage message
                = new MarkupStore.HtmlMessage( mInAppMessage.getId(), mInAppMessage.getUpdatedAt(), parsedApiResponse, parsedApiResponse.results.message.renderedHtml );

        // SilverEggメッセージはここではキャッシュしない。
        if ( !SilverEggIntegration.isSilverEggMessage( mInAppMessage ) && message.hasValidData() ){
            markupStore.putCacheData( mInAppMessage.getId(), message );
            Log.v("MarkupStore: Succeeded to do caching (ID: " + mInAppMessage.getId() + ")");
        }

        return message;
    }


    @Override
    public void cancel() {
        synchronized( mRequestLock ) {
            if( mRequest != null ){
                mRequest.cancel();
            }
        }
    }

    @Override
    public boolean equals(TaskExecutor.Task task)
    {
        if( task instanceof MarkupFetchTask ) {
            MarkupFetchTask another = (MarkupFetchTask) task;
            // A task is unequal when its own updatedAt or the other task's message is null.
            // Otherwise ID, kind, updatedAt, priority and trial number must all match, so two
            // trials of the same message are different tasks.
            if( mInAppMessage.getUpdatedAt() == null || another.mInAppMessage == null ){ return false; }
            return mInAppMessage.getId().equals(another.mInAppMessage.getId())
                    && mInAppMessage.getKind() == another.mInAppMessage.getKind()
                    && mInAppMessage.getUpdatedAt().equals(another.mInAppMessage.getUpdatedAt())
                    && mPriority == another.mPriority
                    && mTryingCount == another.mTryingCount;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return mInAppMessage.hashCode();
    }

    @Override
    public String toString()
    {
        return mInAppMessage.getId();
    }

}
