/*
 * Keeps panel images of in-app messages in two tiers and downloads missing ones through a task
 * executor. The memory tier is an LRU of decoded bitmaps capped by byte count, and the file tier
 * holds the raw downloaded bytes. fetchPanelImage checks the URL, the panel's image status and
 * both caches under the instance lock. It releases that lock while an ImageFetchTask downloads,
 * then takes it again to store the bytes and set the panel's status. Urgent fetches wait at most
 * the shared download timeout and decode the whole bitmap into memory; delayed fetches wait
 * without limit and check only the image bounds before writing the file.
 */
package io.repro.android.message.data;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.LruCache;
import android.util.Pair;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.http.request.Request;
import io.repro.android.http.request.ResponsiveURLRequest;
import io.repro.android.http.response.Response;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 画像ファイルのキャッシュを提供します。
 * メモリーキャッシュとファイルキャッシュの２種類がメンバーとして存在し、外部からはファイルキャッシュにアクセスすることはありません。
 */
@TargetApi(12)
public class ImageStore {

    /**
     * Bounds for setImageDownloadTimeout. Both ends are exclusive, so 0 and 60000 themselves fall
     * back to the 3000 ms default.
     */
    private static final long FETCH_IMAGE_TIMEOUT_MS_MIN = 0;
    private static final long FETCH_IMAGE_TIMEOUT_MS_DEFFAULT = 3000;
    private static final long FETCH_IMAGE_TIMEOUT_MS_MAX = 60000;
    /**
     * Static and shared by every instance, and written and read only through the synchronized
     * static accessors below, so download threads and callers see the same value. It serves as the
     * connection timeout, the read timeout and the request timeout, and for urgent fetches also as
     * the wait on the future.
     */
    private static long mImageDownloadTimeout = FETCH_IMAGE_TIMEOUT_MS_DEFFAULT;
    private static final String DEFAULT_DIRECTORY_PREFIX = "Repro.Images.";
    private final BitmapMemoryCache mBitmapMemoryCache;
    private final BitmapFileCache mBitmapFileCache;
    /**
     * Image URLs whose files shrinkFileCache keeps even when no given message uses them. Guarded
     * by mBitmapFileCache.
     */
    private final Set<String> mShrinkFileCacheExceptions = new HashSet<>();

    /**
     * Runs every ImageFetchTask of this store; urgent fetches are enqueued with HIGHEST priority
     * and delayed ones with LOWEST.
     */
    private final TaskExecutor<ImageFetchResult> mExecutor = new TaskExecutor<>();

    private static ImageStore sInstance;
    /**
     * Lazily creates the one store under the class lock. Only the context of the first non-null
     * call is used and later contexts are ignored; a null context returns null without creating
     * anything.
     */
    public static synchronized ImageStore getInstance(Context context){
        if(null == context) return null;
        if( sInstance == null ){
            sInstance = new ImageStore( context, DEFAULT_DIRECTORY_PREFIX+"DecideChecker" );
        }
        return sInstance;
    }

    /**
     * Delegates to the executor, which decides which queued or running tasks count as precaching.
     */
    public void cancelPrecachingTasks() {
        mExecutor.cancelPrecachingTasks();
    }

    public static synchronized void setImageDownloadTimeout(long newTimeout){
        // Accepts only 1 to 59999 ms. For example, 5000 is stored as is, while 0, a negative value
        // or 60000 resets the timeout to 3000 instead of keeping the previous value.
        if( newTimeout > FETCH_IMAGE_TIMEOUT_MS_MIN && FETCH_IMAGE_TIMEOUT_MS_MAX > newTimeout){
            mImageDownloadTimeout = newTimeout;
        }
        else{
            mImageDownloadTimeout = FETCH_IMAGE_TIMEOUT_MS_DEFFAULT;
        }
    }

    static synchronized long getImageDownloadTimeout(){
        return mImageDownloadTimeout;
    }

    /**
     * Memory tier keyed by image URL. Because sizeOf returns bytes, maxSize is a byte budget
     * rather than an entry count.
     */
    private static class BitmapMemoryCache extends LruCache<String, Bitmap> {

        BitmapMemoryCache(Context context, int maxSize) {
            super(maxSize);
            Object am = context.getSystemService( Context.ACTIVITY_SERVICE );
            if (am != null) {
                ActivityManager ama = (ActivityManager)am;
                // The heap size, the memory class in megabytes times 1024*1024, is only logged; it
                // does not change the limit passed to super.
                final int maxHeapSize = ama.getMemoryClass() * 1024 * 1024;
                Log.v( "BitmapCache: max cache size = " + maxSize + ", max heap size = " + maxHeapSize );
            }
        }

        /**
         * Measures an entry by its pixel memory. For example, a 1000x1000 ARGB_8888 bitmap counts
         * 4,000,000 bytes, so about nine such images fit in the 36,000,000 budget before the least
         * recently used one is evicted.
         */
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    }


    /**
     * インスタントを初期化します。
     * @param context Android Context.
     * @param directoryName ファイルキャッシュのディレクトリ名
     */
    private ImageStore( Context context, String directoryName ){
        // The file tier is obtained before the memory tier is built. The 36,000,000 limit is in
        // bytes, because BitmapMemoryCache.sizeOf counts bytes.
        mBitmapFileCache = BitmapFileCache.getInstance( context, directoryName );

        final int MAX_MEM_CACHE_SIZE = 36000000;
        mBitmapMemoryCache = new BitmapMemoryCache( context, MAX_MEM_CACHE_SIZE );
    }

    /**
     * Reads only the image header: with inJustDecodeBounds set, no pixels are allocated and the
     * size comes back in the options. Returns null on OutOfMemoryError or when either dimension is
     * 0.
     */
    private static Point decodeByteArrayToBitmapSize( byte[] bitmapBytes ){
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inJustDecodeBounds = true;

        try {
            BitmapFactory.decodeByteArray( bitmapBytes, 0, bitmapBytes.length, bo );
        }
        catch (OutOfMemoryError e) {
            Log.e( "Downloaded data could not be interpreted as a bitmap due to out of memory error" );
            return null;
        }

        if (bo.outWidth == 0 || bo.outHeight == 0) {
            Log.e("Downloaded data could not be interpreted as a bitmap");
            return null;
        }
        return new Point(bo.outWidth,bo.outHeight);
    }

    /**
     * Decodes the full bitmap with default options. It returns null both on OutOfMemoryError and
     * when BitmapFactory yields no bitmap, so callers need a single null check.
     */
    private static Bitmap decodeByteArrayToBitmap( byte[] bitmapBytes ){
        Bitmap bitmap = null;
        try
        {
            bitmap = BitmapFactory.decodeByteArray( bitmapBytes, 0, bitmapBytes.length, null );
        }
        catch (OutOfMemoryError e)
        {
            Log.e( "Downloaded data could not be interpreted as a bitmap due to out of memory error" );
            return null;
        }

        if (bitmap == null) {
            Log.e("Downloaded data could not be interpreted as a bitmap");
            return null;
        }
        return bitmap;
    }


    /**
     * 指定したメッセージでのみ使用されるキャッシュファイルを残して、残りのファイルを削除します。
     * @param inAppMessageList 画像を残すメッセージのリスト
     */
    public void shrinkFileCache(List<InAppMessage> inAppMessageList)
    {
        // Holding the file cache's lock keeps the key set, the exception set and the deletions in
        // step with addShrinkFileCacheException. It starts from every cached key and strikes out
        // the keys still in use, and whatever is left is deleted. For example, with cached files
        // for URLs A, B and C, messages that use A and an exception for C, only B is deleted.
        // Messages without a panel, and URLs without a cached file, protect nothing.
        synchronized (mBitmapFileCache)
        {
            Set<BitmapFileCache.FileKey> removeSet = mBitmapFileCache.getCachedFileKeys();
            for (InAppMessage inAppMessage : inAppMessageList) {
                Panel panel = inAppMessage.getPanel();
                if( null == panel ) continue;
                String newImageUrl = panel.getImageUrl();
                BitmapFileCache.FileKey currentKey = mBitmapFileCache.getFileKey(newImageUrl);
                if (null != currentKey) {
                    removeSet.remove(currentKey);
                }

            }
            for (String exceptionUrl : mShrinkFileCacheExceptions) {
                removeSet.remove(mBitmapFileCache.getFileKey(exceptionUrl));
            }

            for (BitmapFileCache.FileKey key : removeSet) {
                mBitmapFileCache.deleteBitmapWithFileKey(key);
            }
        }
    }

    /**
     * Keeps the cached file of the given image URL through later shrinkFileCache calls. A null URL
     * is ignored.
     */
    public void addShrinkFileCacheException(String url) {
        if (null == url) return;
        synchronized (mBitmapFileCache) {
            mShrinkFileCacheExceptions.add(url);
        }
    }

    /**
     * Looks in memory first, then on disk. A disk hit is added to the memory cache, so the next
     * call is served from memory. Returns null when the URL is not valid or neither tier holds the
     * image.
     */
    public Pair<String, Bitmap> getPanelImage(Panel messagePanel){
        if( !messagePanel.hasValidImageUrl() )return null;
        String url = messagePanel.getImageUrl();
        Bitmap bitmapFromMemory = mBitmapMemoryCache.get(url);
        if (null != bitmapFromMemory) {
            return new Pair<>(url, bitmapFromMemory);
        }
        Bitmap bitmapFromFile = mBitmapFileCache.getBitmap(url);
        if (null != bitmapFromFile ) {
            mBitmapMemoryCache.put(url, bitmapFromFile);
            return new Pair<>( url, bitmapFromFile );
        }

        Log.v("Bitmap on disk can't be opened or was corrupt");
        return null;
    }

    /**
     * Works like getPanelImage but is cheaper on a memory miss: the file cache is asked only for
     * the size, and nothing is put into memory. A size with zero width or height is reported as
     * null.
     */
    public Pair<String, Point> getPanelImageSize(Panel messagePanel){
        if( !messagePanel.hasValidImageUrl() )return null;
        String url = messagePanel.getImageUrl();
        Bitmap bitmapFromMemory = mBitmapMemoryCache.get(url);
        if (null != bitmapFromMemory) {
            return new Pair<>(url, new Point(bitmapFromMemory.getWidth(),bitmapFromMemory.getHeight()));
        }
        Point bitmapSize = mBitmapFileCache.getBitmapSize(url);
        if (bitmapSize.x != 0 && bitmapSize.y != 0 ) {
            return new Pair<>( url, bitmapSize );
        }

        Log.v("Bitmap on disk can't be opened or was corrupt");
        return null;
    }

    /**
     * 画像キャッシュが無い場合は至急ダウンロードが始まります。
     * @param messagePanel 画像を取得するパネル
     */
    public void fetchPanelImageUrgent( Panel messagePanel ){
        // HIGHEST blocks the caller for at most the download timeout, and on success it also fills
        // the memory cache.
        fetchPanelImage(messagePanel, TaskExecutor.Priority.HIGHEST);
    }

    /**
     * LOWEST blocks the caller until the download ends, stores only the file, and never marks the
     * panel LOADED_FAILED, so a later fetch can still try again.
     */
    public void fetchPanelImageDelayed( Panel messagePanel ){
        fetchPanelImage(messagePanel, TaskExecutor.Priority.LOWEST);
    }

    /**
     * Raw response body paired with its URL, passed from the worker thread back to fetchPanelImage
     * for decoding and saving.
     */
    private class ImageFetchResult
    {
        String mUrl;
        byte[] mBytes;

        ImageFetchResult( String url, byte[] bytes )
        {
            mUrl = url;
            mBytes = bytes;
        }
    }

    /**
     * Downloads one URL on the executor thread. mRequestLock guards mRequest, so that cancel,
     * called from another thread, and execute act on the same request object.
     */
    private class ImageFetchTask implements TaskExecutor.Task<ImageFetchResult>
    {
        private final String mUrl;
        private final Object mRequestLock = new Object();
        private ResponsiveURLRequest mRequest;

        ImageFetchTask(String url)
        {
            mUrl = url;
            mRequest = new ResponsiveURLRequest();
        }

        @Override
        public ImageFetchResult execute()
        {
            ImageFetchResult result = null;
            // A cancel that arrived before the task started is honored here. The request is
            // replaced with a fresh one so the cancelled flag does not carry over, and null means
            // no result.
            synchronized( mRequestLock ){
                if( mRequest.isCancelled() ){
                    Log.v("ImageFetchTask#execute: cancelled before loop");
                    mRequest = new ResponsiveURLRequest();
                    return null;
                }
            }
            // The do-while(false) is a block that break can leave: it runs once, and every exit
            // path ends at the single return.
            do {
                Response response = null;
                try {
                    Log.v("ImageFetchTask#execute: mRequest = " + mRequest);
                    // The timeout is read once per attempt, so the request's timeouts and the
                    // overall wait use the same value even if setImageDownloadTimeout runs
                    // concurrently.
                    long timeoutMillis = ImageStore.getImageDownloadTimeout();
                    response = mRequest.performRequestWithTimeout(buildGetRequest( mUrl, timeoutMillis), timeoutMillis, false);
                } catch (ResponsiveURLRequest.TimeoutException tre) {
                    Log.v("ImageFetchTask#execute: exception, url = " + mUrl, tre);
                } catch (IOException | IllegalStateException e) {
                    Log.v("ImageFetchTask#execute: exception, url = " + mUrl, e);
                }
                synchronized (mRequestLock) {
                    // Cancellation takes precedence over a response that arrived anyway, so a
                    // cancelled task never reports a result.
                    if (mRequest.isCancelled()) {
                        Log.v("ImageFetchTask#execute: cancelled, url = " + mUrl);
                        mRequest = new ResponsiveURLRequest();
                        break;
                    } else if (response == null) {
                        Log.v("ImageFetchTask#execute: cannot get response, url = " + mUrl);
                        mRequest = new ResponsiveURLRequest();
                        break;
                    } else {
                        int status = response.getStatus();
                        // Only 2xx responses yield bytes. For example, a 404 replaces the request,
                        // logs the status and leaves the block with a null result.
                        if (status >= 200 && status < 300) {
                            byte[] bytes = response.getResponseBody();
                            if (bytes == null) {
                                Log.v("ImageFetchTask#execute: zero bytes, url = " + mUrl);
                                mRequest = new ResponsiveURLRequest();
                                break;
                            }

                            Log.v("ImageFetchTask#execute: success, url = " + mUrl + " bytes = " + bytes.length);
                            // On success mRequest is kept, and the result carries the body bytes
                            // for fetchPanelImage to validate as an image.
                            result = new ImageFetchResult( mUrl, response.getResponseBody() );
                            break;
                        }

                        mRequest = new ResponsiveURLRequest();
                        Log.v("ImageFetchTask#execute: get error status, url = " + mUrl + ", status = " + status);
                    }
                }
            } while (false);
            return result;
        }

        @Override
        public void cancel()
        {
            // The lock orders this call against execute's checks and replacements of mRequest, so
            // the request that gets cancelled is the one execute currently holds.
            synchronized( mRequestLock ){
                if( mRequest != null){
                    mRequest.cancel();
                }
            }
        }

        @Override
        public boolean equals(TaskExecutor.Task task)
        {
            // Two tasks are equal when they target the same URL, matching hashCode, which also
            // uses only the URL.
            if( task instanceof ImageFetchTask ) {
                ImageFetchTask fetchTask = (ImageFetchTask) task;
                return mUrl.equals(fetchTask.mUrl);
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return mUrl.hashCode();
        }

        @Override
        public String toString()
        {
            return mUrl;
        }

        /**
         * Both timeouts get the same value. The int cast loses nothing, because the stored timeout
         * is always below 60000.
         */
        private Request buildGetRequest( String url, long timeoutMillis ) {
            return new Request.Builder( Request.HttpMethod.GET, url )
                            .setConnectionTimeout((int)timeoutMillis)
                            .setReadTimeout((int)timeoutMillis)
                            .build();
        }
    }

    /**
     * FailedBeforeDownload means no request was made, either because there is no URL or because
     * the panel is already LOADED_FAILED. Cached means one of the two tiers already held the
     * image.
     */
    enum PanelFetchResult{
        FailedBeforeDownload,
        Cached, DownloadSuccess, DownloadFailure
    }

    private PanelFetchResult fetchPanelImage(Panel messagePanel, TaskExecutor.Priority priority) {
        // First locked phase, holding every check that can end the call without a download. The
        // lock is released before the download, so other fetches are not blocked while it runs.
        synchronized( this ){
            if( messagePanel.getImageUrl() == null || messagePanel.getImageUrl().length() == 0 ){
                Log.v("fetchPanelImage: no valid image url");
                return PanelFetchResult.FailedBeforeDownload;
            }

            // A panel marked LOADED_FAILED is not fetched again here, so after one failed urgent
            // fetch, later fetches of that panel return at once.
            if( messagePanel.getImageStatus() == Panel.ImageStatus.LOADED_FAILED ){
                Log.v("fetchPanelImage: panel image status is already LOADED_FAILED");
                return PanelFetchResult.FailedBeforeDownload;
            }

            Pair<String, Bitmap> memoryOrFileCache = getPanelImage(messagePanel);
            if( memoryOrFileCache != null ){
                // An urgent fetch puts the cached bitmap into the memory cache even when it was
                // already found there.
                if(priority==TaskExecutor.Priority.HIGHEST) mBitmapMemoryCache.put(memoryOrFileCache.first,memoryOrFileCache.second);
                messagePanel.setImageStatus(Panel.ImageStatus.LOADED_OK);
                return PanelFetchResult.Cached;
            }

            // メモリ・ファイルキャッシュ両方に存在しないとき
            if( messagePanel.getImageStatus() == Panel.ImageStatus.LOADED_OK ){
                // The status says loaded but neither tier has the image, for example after
                // shrinkFileCache deleted the file. Resetting the status to NOT_LOADED lets the
                // download below run and set a fresh status.
                Assert.assertFailed("fetchPanelImage: panel image status is OK but panel images do not exist. reset status to NOT_LOADED");
                messagePanel.setImageStatus(Panel.ImageStatus.NOT_LOADED);
            }
        }

        // The task is enqueued outside the lock. Only a HIGHEST wait is bounded by the timeout,
        // and a timeout or any exception from get leaves fetchResult null.
        ImageFetchTask task = new ImageFetchTask(messagePanel.getImageUrl());
        Future<ImageFetchResult> future = mExecutor.enqueueTask(task, priority);

        ImageFetchResult fetchResult = null;
        try {
            if( priority== TaskExecutor.Priority.HIGHEST ){
                fetchResult = future.get( getImageDownloadTimeout(), TimeUnit.MILLISECONDS );
            }
            else{
                fetchResult = future.get();
            }
        }
        catch( TimeoutException e ){
            Log.v( "fetchPanelImage: timeout: ", e );
        }
        catch( Exception e ){
            Log.v( "fetchPanelImage: exception: ", e );
        }

        // Second locked phase. A concurrent fetch of the same panel may have finished while this
        // one waited; its status is kept rather than overwritten.
        synchronized (this) {
            // 他のタスクで同時に取得成功済みの場合
            Panel.ImageStatus status = messagePanel.getImageStatus();
            if( status == Panel.ImageStatus.LOADED_OK ){
                return PanelFetchResult.DownloadSuccess;
            }
            // 他のタスクで同時に取得失敗済みの場合
            if( status == Panel.ImageStatus.LOADED_FAILED ){
                return PanelFetchResult.DownloadFailure;
            }

            if( fetchResult != null ){
                // The urgent path decodes the full bitmap so it can go straight into memory. A
                // body that cannot be decoded marks the panel LOADED_FAILED.
                if( priority== TaskExecutor.Priority.HIGHEST ){
                    Bitmap bitmap = decodeByteArrayToBitmap( fetchResult.mBytes );
                    if( bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0 ){
                        Log.v("fetchPanelImage: failed " + task);
                        messagePanel.setImageStatus(Panel.ImageStatus.LOADED_FAILED);
                        return PanelFetchResult.DownloadFailure;
                    }

                    Log.v( "fetchPanelImage: saveBitmap " + task );
                    // The file gets the original bytes rather than a re-encoded bitmap, while the
                    // memory cache gets the decoded bitmap.
                    mBitmapFileCache.saveBitmap(fetchResult.mUrl, fetchResult.mBytes);
                    mBitmapMemoryCache.put(fetchResult.mUrl, bitmap);
                    messagePanel.setImageStatus(Panel.ImageStatus.LOADED_OK);
                    return PanelFetchResult.DownloadSuccess;
                }
                else{
                    // The delayed path checks only the bounds and skips memory, so no pixel memory
                    // is used. A bad body returns failure without touching the panel's status.
                    Point bitmapSize = decodeByteArrayToBitmapSize(fetchResult.mBytes);
                    if( bitmapSize == null || bitmapSize.x == 0 || bitmapSize.y == 0 ){
                        Log.v("fetchPanelImage: failed " + task);
                        return PanelFetchResult.DownloadFailure;
                    }

                    Log.v( "fetchPanelImage: saveBitmap " + task );
                    mBitmapFileCache.saveBitmap( fetchResult.mUrl, fetchResult.mBytes );
                    messagePanel.setImageStatus(Panel.ImageStatus.LOADED_OK);
                    return PanelFetchResult.DownloadSuccess;
                }
            }

            Log.v( "fetchPanelImage: failed " + task );
            // With no result, only an urgent fetch marks the panel LOADED_FAILED. For example, an
            // urgent fetch that times out after 3000 ms makes the next fetch of that panel return
            // FailedBeforeDownload, while a failed delayed fetch leaves the status as it was.
            if( priority== TaskExecutor.Priority.HIGHEST ){
                messagePanel.setImageStatus(Panel.ImageStatus.LOADED_FAILED);
            }
            return PanelFetchResult.DownloadFailure;
        }
    }
}
