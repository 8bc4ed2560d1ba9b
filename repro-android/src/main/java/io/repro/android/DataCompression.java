/*
 * Compresses data in zlib-format deflate at the best compression level, either into memory or into
 * a file. Both public methods wrap their target in a DeflaterOutputStream and pass it to
 * deflateInner, which copies the input across in chunks and closes both streams; each method then
 * frees the Deflater with end(). The file variant deletes its output and returns false on failure,
 * so callers can store the data uncompressed instead.
 */
package io.repro.android;

import androidx.annotation.Nullable;

import io.repro.android.util.BinaryData;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class DataCompression {

    @Nullable
    public static BinaryData deflate(BinaryData data) {
        // Null data yields null rather than an empty compressed stream.
        if (data.getData() == null) {
            return null;
        }

        InputStream in = data.asInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        DeflaterOutputStream deflaterOutStream
                = new DeflaterOutputStream(out, deflater);

        deflateInner(in, deflaterOutStream);
        // end() must come after deflateInner has closed the stream, because the close still uses
        // the deflater to write the last compressed bytes.
        deflater.end();

        return new BinaryData(out);
    }

    public static boolean deflate(BinaryData data, File saveFilePath) throws IOException {
        InputStream in = data.asInputStream();
        // Opening the file can throw IOException before any stream exists; that exception goes to
        // the caller.
        FileOutputStream fileOutputStream = new FileOutputStream(saveFilePath);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        DeflaterOutputStream deflaterOutStream
                = new DeflaterOutputStream(bufferedOutputStream, deflater);

        boolean deflated = deflateInner(in, deflaterOutStream);
        deflater.end();

        // A partly written file is removed so that no truncated archive is left behind.
        if(!deflated || !saveFilePath.exists()) {
            saveFilePath.delete();
            Log.v("Failed to deflate and save the data. Will send in plain text.");
            return false;
        }

        return true;
    }

    /**
     * Always closes both streams. Closing the deflater stream writes the final compressed bytes.
     * Returns false if an error occurs, in which case the output may hold just the data read before it.
     */
    private static boolean deflateInner(InputStream in, OutputStream out) {
        boolean succeeded = true;
        try {
            // Copies in 8 KB chunks. read returns -1 only at end of stream, so an empty input
            // writes nothing here, and the close still produces a complete empty archive.
            byte[] bytes = new byte[8192];
            int nread;
            while ((nread = in.read(bytes)) != -1) {
                out.write(bytes, 0, nread);
            }
        } catch (IOException e) {
            Log.v("Compressor: An error occurred while reading the InputStream");
            succeeded = false;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Log.e("Compressor: Failed to close a deflate input stream.");
            }
            // A failed output close means the final compressed bytes may be missing, so it counts
            // as failure, unlike a failed input close.
            try {
                out.close();
            } catch (IOException e) {
                Log.e("Compressor: Failed to close a deflate output stream.");
                succeeded = false;
            }
        }
        return succeeded;
    }
}
