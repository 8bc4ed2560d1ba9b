/*
 * Compresses text as UTF-8 using zlib deflate at the highest level, either into a byte array or
 * into a file that is then made read-only. Both public methods build a stream chain and pass it to
 * deflateInner, which copies the input through and closes both streams. Each Deflater is ended
 * only after that.
 */
package io.repro.android;

import androidx.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class Compressor {

    /**
     * Serialises setReadOnly calls across threads that save compressed files.
     */
    private static final Object fileAttributesLock = new Object();

    @Nullable
    public static byte[] deflate(@Nullable String text) {
        if (text == null) {
            return null;
        }

        try {
            InputStream inputStream = new ByteArrayInputStream(text.getBytes("UTF-8"));
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // A Deflater passed in explicitly is not released when the stream closes, so it is
            // ended separately once deflateInner returns.
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(outputStream, deflater);

            deflateInner(inputStream, deflaterOutputStream);
            deflater.end();

            // Read only after deflateInner has closed the chain, because closing finishes the
            // deflater and writes the trailing compressed bytes.
            return outputStream.toByteArray();

        } catch (UnsupportedEncodingException e) {
            Log.v("Compressor: Invalid charset", e);
        }
        return null;
    }

    /**
     * Returns false for null text, a failed write, a missing file, or a failed read-only change. Opening the file
     * can throw IOException.
     */
    public static boolean deflate(@Nullable String text, File saveFilePath) throws IOException {
        if (text == null) {
            return false;
        }

        InputStream inputStream = new ByteArrayInputStream(text.getBytes("UTF-8"));
        OutputStream outputStream = new FileOutputStream(saveFilePath);
        outputStream = new BufferedOutputStream(outputStream);
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(outputStream, deflater);

        boolean deflated = deflateInner(inputStream, deflaterOutputStream);
        deflater.end();
        if (!deflated) {
            // The partly written file is removed so the caller does not pick up a truncated
            // stream.
            saveFilePath.delete();
            Log.v("Failed to deflate and save the data. Will send in plain text.");
            return false;
        }

        if (!saveFilePath.exists()) {
            Log.v("Failed to deflate and save the data. Will send in plain text.");
            return false;
        }

        boolean compareAndSetResult;
        synchronized (fileAttributesLock) {
            // A false result is treated like a failed compression, so the caller gets false even
            // though the file already holds complete data.
            compareAndSetResult = saveFilePath.setReadOnly();
        }
        if (!compareAndSetResult){
            Log.w("could not set " + saveFilePath.getName() + "to read only");
            return false;
        }
        return true;
    }

    private static boolean deflateInner(InputStream inputStream, OutputStream outputStream) {
        boolean succeeded = true;
        try {
            // Copies in 8 KB chunks until read returns -1. Any IOException while copying or
            // closing turns the result false, and the closing in finally runs whether or not the
            // copy succeeded.
            byte[] buffer = new byte[8192];
            int length;

            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            succeeded = false;
            Log.v("Compressor: An error occurred while reading the InputStream");
        } finally {
            try {
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                succeeded = false;
                Log.e("Compressor: Failed to close an output stream.");
            }
        }
        return succeeded;
    }
}
