/*
 * Migrates data left in legacy directories on a single background thread. Session directories are
 * pruned, and at most one parsable clip JSON per session is moved into the pending upload
 * directory with a legacy_clip_ prefix for FileUploader to send. The legacy session and crash
 * report directories are then deleted. sortLegacyFiles queues both steps as one task, clip
 * migration first. Each step does nothing when Utils reports its top directory as null.
 */
package io.repro.android;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Sort legacy files, and move session files to pending_upload dir.
 */
class LegacyFileSorter {

    private static final ExecutorService sExecutor =
            Utils.newSingleThreadExecutor("io.repro.android.LegacyFileSorter");


    private LegacyFileSorter() {}

    /**
     * Set sort work in background thread.
     */
    static void sortLegacyFiles() {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                moveLegacyClipsAndRemoveLogs();
                removeLegacyCrashReportsAndLogs();
            }
        });
    }

    /**
     * Sort legacy session directories.
     */
    private static void moveLegacyClipsAndRemoveLogs() {
        if ( !isSessionFileExists() ) {
            Log.v("LegacyFileSorter: there are no legacy clips and log files.");
            return;
        }

        // Pruning runs before the search, so only the last five sessions in name order are scanned
        // and moved.
        removeExcessiveSessions();

        List<File> legacyClipsAndLogs = searchSessions();

        for (File f : legacyClipsAndLogs) {
            // A failed rename is only logged; nothing retries it before the session top directory
            // is deleted below.
            boolean result = f.renameTo(
                    new File(Utils.getPendingUploadDir(), "legacy_clip_" + f.getName()));
            if (result) {
                Log.v("LegacyFileSorter: Succeeded to rename legacy clip file "
                      + "to pending_upload dir: " + f.getName());
            } else {
                Log.v("LegacyFileSorter: Failed to rename legacy clip file "
                      + "to pending_upload dir: " + f.getName());
            }
        }

        Log.v("LegacyFileSorter: will delete legacy session dirs and files.");
        // Runs however many renames succeeded.
        Utils.deleteFile(Utils.getLegacySessionTopDir());
    }

    private static void removeLegacyCrashReportsAndLogs() {

        if (!isCrashReportExists()) {
            Log.v("LegacyFileSorter: there are no legacy crash reports.");
            return;
        }

        Log.v("LegacyFileSorter: will delete crash reports.");
        Utils.deleteFile(Utils.getLegacyCrashReportTopDir());
    }

    private static boolean isSessionFileExists() {
        File sessionTopDirs = Utils.getLegacySessionTopDir();
        return sessionTopDirs != null;
    }

    private static boolean isCrashReportExists() {
        File crashReportDirs = Utils.getLegacyCrashReportTopDir();
        return crashReportDirs != null;
    }

    private static final int LEGACY_MAX_SEARCH_SESSIONS_NUM = 5;

    // Sort sessions and delete excessive sessions.
    private static void removeExcessiveSessions() {
        File sessionTopDir = Utils.getLegacySessionTopDir();
        if (sessionTopDir == null) {
            Log.v("LegacyFileSorter: session directory doesn't exist");
            return;
        }
        File[] sessionTopDirs =  sessionTopDir.listFiles();

        // With 8 entries sorted by path, indices 0 to 2 are deleted and the last 5 remain; with 5
        // or fewer entries nothing happens.
        if (sessionTopDirs == null || sessionTopDirs.length <= LEGACY_MAX_SEARCH_SESSIONS_NUM) {
            return;
        }

        // File's natural order compares path names, so this is name order, not modification time.
        Arrays.sort(sessionTopDirs);
        for (int i = 0; i < sessionTopDirs.length - LEGACY_MAX_SEARCH_SESSIONS_NUM; i++) {
            Log.v("LegacyFileSorter: delete excessive session: " + sessionTopDirs[i]);
            Utils.deleteFile(sessionTopDirs[i]);
        }

    }

    private static List<File> searchSessions() {

        List<File> result = new ArrayList<>();

        File sessionTopDir = Utils.getLegacySessionTopDir();
        if (sessionTopDir == null) {
            Log.v("LegacyFileSorter: session directory doesn't exist");
            return result;
        }
        File[] sessionDirs = sessionTopDir.listFiles();
        if (sessionDirs == null || sessionDirs.length == 0) {
            return result;
        }

        Arrays.sort(sessionDirs);

        for (File dir : sessionDirs) {
            // Plain files at the top level are skipped, not deleted.
            if (dir.isFile()) continue;

            File legacyClipFile = getLegacyClipInSessionDir(dir);
            if (legacyClipFile != null) {
                result.add(legacyClipFile);
            }
        }

        return result;
    }

    // An empty dir is deleted; files other than a parsable clip JSON are deleted.
    private static File getLegacyClipInSessionDir(File dir) {
        File result = null;

        List<File> files = Utils.listFileRecursively(dir);

        if (files.size() == 0) {
            Utils.deleteFile(dir);
            return null;
        }

        // If several files qualify, the last one in listing order wins; earlier candidates are
        // neither deleted here nor returned.
        File session = null;
        for (File f : files) {
            String extension = getExtension(f);
            // The extension check is case-sensitive: a.JSON yields JSON and is deleted, and a name
            // without a dot yields the whole name.
            if ( !extension.equals("json") ) {
                Utils.deleteFile(f);
                continue;
            }

            if ( isClipJSON(f) ) {
                session = f;
            } else {
                Utils.deleteFile(f);
            }
        }

        if (session != null) {
            // A candidate that does not parse is deleted, so that directory contributes nothing.
            if ( canParseJSON(session) ) {
                result = session;
            } else {
                Utils.deleteFile(session);
            }
        }

        return result;
    }

    private static boolean canParseJSON(File file) {

        // Any exception, not just I/O, is turned into false after an assertion failure.
        try {
            JSONObject json = Utils.loadJSON(new FileInputStream(file));
            return json != null;

        } catch (Exception e) {
            Assert.assertFailed("LegacyFileSorter: failed to load json: " + file.getName());
            return false;
        }

    }

    private static String getExtension(File file) {
        String name = file.getName();
        int i = name.lastIndexOf(".");
        return i == -1 ? name : name.substring(i + 1, name.length());
    }

    private static boolean isClipJSON(File file) {
        return ! file.getAbsolutePath().matches(".*/movieEvents/([^/]+?)\\.json$");
    }

}
