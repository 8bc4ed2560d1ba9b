package io.repro.android.message.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Base64;

import io.repro.android.Assert;
import io.repro.android.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * A class to manage bitmaps as a file cache.
 */
class BitmapFileCache {

	private final static int MAX_BITMAP_SIZE = 10*1000*1000;

	private final static String FILE_PREFIX = "RPR_IMG_";

	/**
	 * Equality and hash follow only the file name, so a key rebuilt from a directory listing
	 * equals the one getFileKey makes.
	 */
	class FileKey {
		String mRaw;
		FileKey(String raw) {
			mRaw = raw;
		}
		@Override
		public boolean equals(Object o) {
			if (o instanceof FileKey) {
				return mRaw.equals(((FileKey)o).mRaw);
			}
			else {
				return super.equals(o);
			}
		}
		@Override
		public int hashCode() {
			return mRaw.hashCode();
		}
	}

	private final MessageDigest mDigest;
	private final File mDirectory;

	/**
	 * keeps the set of keys of files in the storage directory.
	 */
	private HashSet<FileKey> mCachedFileKeys = new HashSet<>();

	/**
	 * One instance per process; the context and directoryName matter only on the first call.
	 */
	private static BitmapFileCache sInstance;

	private BitmapFileCache(Context context, String directoryName) {
		mDirectory = context.getDir(directoryName, Context.MODE_PRIVATE);
		MessageDigest digest = null;
		try {
			// When SHA1 is missing, mDigest stays null and getFileKey returns null, so no image is
			// stored or found.
			digest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			Assert.assertFailed("Images won't be stored because this platform doesn't supply a SHA1 hash function");
		}
		mDigest = digest;

		// Every file already in the directory is registered, so images saved in earlier runs are
		// found again.
		for (File f : mDirectory.listFiles()) {
			mCachedFileKeys.add(new FileKey(f.getName()));
		}
	}

	static BitmapFileCache getInstance(Context context, String directoryName) {
		if (sInstance == null) {
			sInstance = new BitmapFileCache(context, directoryName);
		}
		return sInstance;
	}

	/**
	 * Returns file key of underlying file for url.
	 *
	 * @param url A key string to represent the bitmap to be fetched. Generally it will be a URL.
	 * @return The key whose raw value, FILE_PREFIX followed by the hash of url, is the file name; null if SHA1 is unavailable.
	 */
	synchronized FileKey getFileKey(String url) {
		if (null == mDigest) {
			return null;
		}
		// mDigest keeps state between calls, which is why this method is synchronized.
		final byte[] hashed = mDigest.digest(url.getBytes());
		// URL-safe, unwrapped Base64 keeps '/' and newlines out of the file name; the 20-byte SHA1
		// gives 28 characters, so names are 36 characters long with the prefix.
		return new FileKey(FILE_PREFIX + Base64.encodeToString(hashed, Base64.URL_SAFE|Base64.NO_WRAP));
	}

	/**
	 * Returns the file for the given key, or null if the key is not registered in mCachedFileKeys.
	 */
	private synchronized File getCachedFile(FileKey fileKey) {
		if (fileKey == null) {
			Assert.assertFailed("fileKey is null");
			return null;
		}
		// Only registered keys map to files, even if a file with that name exists.
		if (!mCachedFileKeys.contains(fileKey)) {
			Log.v("fileKey is not in mCachedFileKeys: " + fileKey.mRaw);
			return null;
		}

		return new File(mDirectory, fileKey.mRaw);
	}

	/**
	 * get images from disk cache
	 */
	synchronized Bitmap getBitmap(String url) {
		// Skip on all devices which don't support SHA1
		File file = getCachedFile(getFileKey(url));

		if (file != null && file.exists()) {
			Bitmap bm = null;
			try {
				bm = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
			} catch (OutOfMemoryError e) {
				// A file that can't be decoded is deleted and unregistered, so later calls miss
				// instead of failing the same way again.
				deleteBitmap(url);
				Log.v("Bitmap on disk can't be opened due to out of memory error");
				return null;
			}

			// no data
			if (bm == null) {
				deleteBitmap(url);
			}

			return bm;
		}
		return null;
	}

	/**
	 * get images size without create Bitmap
	 */
	synchronized Point getBitmapSize(String url) {
		BitmapFactory.Options option = new BitmapFactory.Options();
		// Only the header is read, and no pixel memory is allocated.
		option.inJustDecodeBounds = true;

		// Skip on all devices which don't support SHA1
		File file = getCachedFile(getFileKey(url));

		if (file != null && file.exists()) {
			try {
				BitmapFactory.decodeFile(file.getAbsolutePath(), option);
			} catch (OutOfMemoryError e) {
				deleteBitmap(url);
				Log.v("Bitmap on disk can't be opened due to out of memory error");
				return new Point(0, 0);
			}

			// no data
			if (option.outWidth <= 0 || option.outHeight <= 0) {
				deleteBitmap(url);
				return new Point(0, 0);
			}
			return new Point(option.outWidth, option.outHeight);

		} else {
			return new Point(0, 0);
		}
	}

	synchronized void saveBitmap(String url, byte[] data) {
		// Skip on all devices which don't support SHA1
		FileKey fileKey = getFileKey(url);
		// The key is registered first because getCachedFile returns null for unknown keys; every
		// failure path below unregisters it again.
		mCachedFileKeys.add(fileKey);
		final File file = getCachedFile(fileKey);

		// Data of 10,000,000 bytes or more is not written, but its key stays registered; the
		// file.exists() checks in the readers cover that case.
		if (file != null && data.length < MAX_BITMAP_SIZE) {
			OutputStream stream = null;
			try {
				stream = new FileOutputStream(file);
				stream.write(data);
			} catch (FileNotFoundException e) {
				mCachedFileKeys.remove(fileKey);
				Log.v("It appears that BitmapFileCache is misconfigured, or disk storage is unavailable- can't write to bitmap directory");
			} catch (IOException e) {
				mCachedFileKeys.remove(fileKey);
				Log.v("Can't store bitmap");
			} finally {
				try {
					if (stream != null) stream.close();
				} catch (IOException e) {
					mCachedFileKeys.remove(fileKey);
					Log.v("Problem closing output file", e);
				}
			}
		}
	}

	/**
	 * @param url bitmap to be deleted
	 * @return true if the cached file was deleted
	 */
	synchronized boolean deleteBitmap(String url) {
		FileKey fileKey = getFileKey(url);
		return this.deleteBitmapWithFileKey(fileKey);
	}

	/**
	 * @param fileKey bitmap to be deleted
	 * @return true if the cached file was deleted and the fileKey removed from mCachedFileKeys
	 */
	synchronized boolean deleteBitmapWithFileKey(FileKey fileKey) {
		if (fileKey != null && mCachedFileKeys.contains(fileKey)) {
			File file = getCachedFile(fileKey);
			// The key stays registered when the file can't be deleted, so a later delete can try
			// again.
			if (file != null && file.delete()) {
				Log.v("fileKey is removed from cache: " + fileKey.mRaw);
				mCachedFileKeys.remove(fileKey);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * @return a copy of mCachedFileKeys for safety.
	 */
	synchronized Set<FileKey> getCachedFileKeys() {
		return new HashSet<>(mCachedFileKeys);
	}
}
