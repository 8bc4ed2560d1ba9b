package io.repro.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.repro.android.Assert;
import io.repro.android.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * A utility class to get an image in Bitmap.
 */
public class ImageLoader {

    public interface DownloadCallback {

        public void onSuccess(Bitmap bitmap);

        public void onError(Throwable t);

    }

    /**
     * Loads an image in Bitmap synchronously.
     *
     * @param filePath path of the image file.
     * @param options options for BitmapFactory.
     * @return decoded Bitmap object. null could be returned.
     */
    public static Bitmap load(String filePath, final BitmapFactory.Options options) {
        Log.v("Get image: " + filePath);
        File file = new File(filePath);
        if (!file.exists()) {
            Assert.assertFailed("Get image: " + file.getAbsolutePath() + " did not exist.");
            return null;
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (OutOfMemoryError e) {
            Assert.assertFailed("Get image: loading of " + file.getAbsolutePath()
                    + " was failed due to out of memory error.");
            return null;
        }
        if (options.outWidth == 0 || options.outHeight == 0) {
            Assert.assertFailed("Get image: loading of " + file.getAbsolutePath() + " was failed.");
            return null;
        }

        return bitmap;
    }

    /**
     * Fetches an image in Bitmap asynchronously.
     *
     * @param requestURL the request URL of the image.
     * @param options options for BitmapFactory.
     * @param callback callback for the fetching.
     */
    public static void fetch(String requestURL, final BitmapFactory.Options options, final DownloadCallback callback) {
        Log.v("Fetch image: " + requestURL);
        // The callback normally runs on HTTPConnection's worker thread, not the UI thread. If the
        // URL cannot be opened, it runs synchronously on the caller's thread instead.
        HTTPConnection.get(requestURL, new HashMap<String, String>(), new HTTPConnection.Callback() {
            @Override
            public void onSuccess(InputStream data) {
                try {
                    // An undecodable stream makes decodeStream return null, and that null is
                    // passed on to onSuccess.
                    Bitmap bitmap = BitmapFactory.decodeStream(data, null, options);
                    callback.onSuccess(bitmap);
                } catch (OutOfMemoryError e) {
                    callback.onError(e);
                } catch (Throwable t) {
                    callback.onError(t);
                } finally {
                    try {
                        data.close();
                    } catch (IOException e) {
                        Assert.assertFailed("Fetch image: failed to data stream for url " + requestURL);
                    }
                } // finally
            } // onSuccess

            @Override
            public void onError(int code, InputStream data, Throwable t) {
                // The status code and error stream are dropped. t is null for non-200 responses,
                // so callers can receive onError(null).
                callback.onError(t);
            }

        });
    }

}
