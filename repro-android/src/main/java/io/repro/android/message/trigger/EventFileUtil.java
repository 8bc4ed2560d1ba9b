/*
 * Stores each event as its own JSON file in a session directory and reads those files back as one
 * JSON array. A file's name joins the event's timestamp with a three-digit sequence that counts
 * earlier files sharing that timestamp. Reading keeps only prefixed files that cannot be written.
 * Every public method is static and synchronized on the class, so a count-then-write never
 * interleaves with another write or a read.
 */
package io.repro.android.message.trigger;

import io.repro.android.Log;
import io.repro.android.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventFileUtil {
    private static final String FILE_NAME_PREFIX = "event_";
    /**
     * Produces names like event_<timestamp>_<number>.json, and readers match on the same prefix.
     */
    private static final String FILE_NAME_FORMAT = FILE_NAME_PREFIX + "%s_%s.json";

    public synchronized static void writeEventToFile(EventProtocol event, File currentSessionDir) {
        if (event == null) {
            Log.e("EventFileUtil: The event must not be null.");
            return;
        }

        if (currentSessionDir == null || !currentSessionDir.exists()) {
            Log.e("EventFileUtil: The destination directory for the event file does not exist or null.");
            return;
        }

        // Example: two files already exist for this timestamp, so curFiles is 2 and the new file
        // gets number 003.
        int curFiles = EventFileUtil.getSameTimestampEventFilesCount(event, currentSessionDir);
        int fileNumberToBe = curFiles + 1; // same timestamp番目
        // Only three digits are reserved, so the thousandth event sharing one timestamp is dropped
        // with an error.
        if (fileNumberToBe > 999) {
            Log.e("EventFileUtil: Reached maximum number of files.");
            return;
        }

        String stringFileNumber = String.format(Locale.US, "%03d", fileNumberToBe);
        String fileName = String.format(Locale.US, FILE_NAME_FORMAT, Utils.convertISO8601ToyyyyMMddHHmmssSSS(event.getTimeStamp()), stringFileNumber);

        JSONObject jsonEvent = event.toJson();
        File eventFile = new File(currentSessionDir, fileName);
        try {
            Utils.saveJsonToFile(jsonEvent, eventFile, true);
        } catch (IOException e) {
            Log.e("EventFileUtil: Failed to write an event file.", e);
        }
    }

    private static int getSameTimestampEventFilesCount(final EventProtocol event, File currentSessionDir) {
        String[] fList = currentSessionDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(FILE_NAME_PREFIX + Utils.convertISO8601ToyyyyMMddHHmmssSSS(event.getTimeStamp()) + "_");
            }
        });

        if (fList != null) {
            return fList.length;
        } else {
            // File.list returns null when the directory cannot be listed, which is treated as no
            // earlier files.
            return 0;
        }
    }

    public synchronized static JSONArray getEventsFromFiles(File targetSessionDir) {
        if (targetSessionDir == null || !targetSessionDir.exists()) {
            Log.e("EventFileUtil: The specified directory is null or non-existent.");
            return null;
        }

        File[] eventFilesInSessionDir = EventFileUtil.getEventFiles(targetSessionDir);
        // Null means a bad directory or a failed listing, while an empty array means no event file
        // matched.
        if (eventFilesInSessionDir == null) return null;

        JSONArray savedEvents = new JSONArray();

        for (File eventFile : eventFilesInSessionDir) {
            try {
                // A file that vanished after listing is logged and skipped, so the array can hold
                // fewer entries than files listed.
                JSONObject eventJson = Utils.loadJSON(new FileInputStream(eventFile));
                savedEvents.put(eventJson);
            } catch (FileNotFoundException e) {
                Log.e("EventFileUtil: Failed to load an event file.", e);
            }
        }

        return savedEvents;
    }

    public synchronized static File[] getEventFiles(File targetSessionDir) {
        if (targetSessionDir == null || !targetSessionDir.exists()) {
            Log.e("EventFileUtil: The specified directory is null or non-existent.");
            return null;
        }

        return targetSessionDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Files that are still writable are left out until they are no longer writable.
                return !pathname.canWrite() && pathname.getName().startsWith(FILE_NAME_PREFIX);
            }
        });
    }
}
