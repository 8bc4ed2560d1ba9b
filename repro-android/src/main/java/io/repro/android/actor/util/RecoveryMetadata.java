/*
 * Holds two values kept across restarts: a server clock offset, which toString prints after
 * scaling by 0.001, and whether recovered chunks should be compressed. It converts them to and
 * from a versioned JSONObject. The JSON constructor reads keys according to _encode_version, so
 * data written in the older 1000 format still loads. The encoder always writes version 1001.
 */
package io.repro.android.actor.util;

import io.repro.android.ReproException;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoveryMetadata {

    private long serverClockOffset = 0;
    private boolean shouldCompressRecoveredChunk = false;
    /**
     * The version that the encoder writes. The reader accepts any value of 1000 or more and reads
     * shouldCompressRecoveredChunk only from 1001 on.
     */
    private static final int ENCODE_VERSION = 1001;

    public RecoveryMetadata() {
        serverClockOffset = 0;
    }

    /**
     * Example: {"_encode_version":1000,"serverClockOffset":250} loads an offset of 250 and leaves
     * compression false. A version below 1000 throws, and a version above 1001 is read like 1001.
     * A missing or mistyped key raises a JSONException, which is rethrown as a ReproException.
     */
    public RecoveryMetadata(JSONObject encodedRecoveryMetadata) throws ReproException {
        try {
            int version = encodedRecoveryMetadata.getInt("_encode_version");
            if (version < 1000) {
                throw new ReproException(String.format(
                        Locale.US, "Can't recover recovery metadata from disk JSON. " +
                                "Unsupported metadata file format version: %d", version));
            }
            if (version >= 1000) {
                serverClockOffset = encodedRecoveryMetadata.getLong("serverClockOffset");
            }
            if (version >= 1001) {
                shouldCompressRecoveredChunk =
                        encodedRecoveryMetadata.getBoolean("shouldCompressRecoveredChunk");
            }
        } catch (JSONException je) {
            throw new ReproException("Can't recover recovery metadata from disk JSON. " +
                    "JSON read failed. " + je.toString());
        }
    }

    public void setServerClockOffset(long offset) {
        this.serverClockOffset = offset;
    }

    public long getServerClockOffset() {
        return serverClockOffset;
    }

    public boolean shouldCompressRecoveredChunk() {
        return shouldCompressRecoveredChunk;
    }

    public void setShouldUseCompression(boolean shouldCompressRecoveredChunk) {
        this.shouldCompressRecoveredChunk = shouldCompressRecoveredChunk;
    }

    /**
     * The keys written here must match those read by the JSON constructor. A new key needs a
     * higher ENCODE_VERSION and a matching version branch there.
     */
    public JSONObject encodeToJsonObjectForRecoveryArchivation() throws JSONException {

        JSONObject res = new JSONObject();

        res.put("_encode_version", ENCODE_VERSION); // increment if format changes!
        res.put("serverClockOffset", serverClockOffset);
        res.put("shouldCompressRecoveredChunk", shouldCompressRecoveredChunk);

        return res;
    }

    @Override
    public String toString() {

        // Example: an offset of 1500 prints as "offset: 1.500".
        return String.format(Locale.US, "RecoveryMetadata: offset: %.3f, compression: %b",
                (float)serverClockOffset * 0.001f,
                shouldCompressRecoveredChunk
        );
    }
}
