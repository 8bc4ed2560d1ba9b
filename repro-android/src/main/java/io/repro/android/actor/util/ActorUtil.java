/*
 * Prepares the SDK's on-disk layout at startup. It deletes old folders under the files directory's
 * io.repro.android folder, then creates the Repro root with its upload-pending and
 * session-recovery directories. Last, it moves pending uploads from the old layout into the new
 * one. If the root cannot be created it stops before the move, so a later call can try again with
 * the old pending files still in place.
 */
package io.repro.android.actor.util;

import android.app.Application;

import io.repro.android.Log;
import io.repro.android.Static;

import java.io.File;

public class ActorUtil {

    /**
     * Paths of the older layout, all under the files directory's io.repro.android folder. They are
     * only used to delete or migrate what is there.
     */
    private static class LegacyStatic {

        public static final String LEGACY_SDK_FILES_DIR = "io.repro.android";
        public static File directoryReproLegacyRoot(Application app) {
            return new File(Static.applicationFilesDir(app), LEGACY_SDK_FILES_DIR);
        }

        public static File ancientLegacySessionTopDirectory(Application app) {
            return new File(directoryReproLegacyRoot(app), "sessions");
        }

        public static File ancientLegacyCrashReportTopDirectory(Application app) {
            return new File(directoryReproLegacyRoot(app), "crash_reports");
        }

        public static File directoryLegacyUploadPending(Application app) {
            return new File(directoryReproLegacyRoot(app), "pending_upload");
        }

        public static File directoryLegacySessionRecovery(Application app) {
            return new File(directoryReproLegacyRoot(app), "pending_recovery");
        }
    }

    public static void prepareReproRootDirectoriesAndLegacyCleanup(Application application) {
        FileSystem.remove(LegacyStatic.ancientLegacySessionTopDirectory(application));
        FileSystem.remove(LegacyStatic.ancientLegacyCrashReportTopDirectory(application));
        // The old pending_upload folder is not deleted here, because its files are migrated below
        // first.
        FileSystem.remove(LegacyStatic.directoryLegacySessionRecovery(application));

        // Create the Repro root, upload pending and session recovery directories
        boolean hasNewBaseDir = vigorouslyCreateDirectory(Static.directoryReproRoot(application));
        if (!hasNewBaseDir) {
            Log.w("Failed to create Repro root directory. Will retry later.");
            return;
        }
        vigorouslyCreateDirectory(Static.directoryUploadPending(application));
        vigorouslyCreateDirectory(Static.directorySessionRecovery(application));

        // Move files from the legacy directory "io.repro.android/pending_upload"
        try {
            final File legacyRoot = LegacyStatic.directoryLegacyUploadPending(application);
            if (FileSystem.directoryExists(legacyRoot)) {
                Log.v("Legacy root found, conversion attempt ('io.repro.android')");
                transferLegacyFileStructureToIosStructure(legacyRoot, application);
                FileSystem.remove(legacyRoot);
            }
        } catch (Throwable t) {
            Log.d("Failed to transpose legacy file structure to new ios like structure", t);
        }
    }

    /**
     * Returns true if the directory already exists or was made. When mkdir fails, whatever sits at
     * the path, such as a plain file of the same name, is removed and mkdir is tried once more.
     */
    private static boolean vigorouslyCreateDirectory(File directory) {
        if (FileSystem.directoryExists(directory)) return true;
        if (FileSystem.mkdir(directory)) return true;
        // remove the bare file if it exists and try to force create one more time
        if (FileSystem.remove(directory)) {
            if (FileSystem.mkdir(directory)) return true;
        }
        Log.e("INIT Failed to create directory: "+directory);
        return false;
    }

    /**
     * Moves each file into the upload-pending directory, renamed by its prefix: log_ files keep
     * their name, event_chunk_7 becomes recovered_session_7 and crash_7 becomes crash_report_7.
     * Files with other prefixes are not moved, and a null listing moves nothing. replaceFirst
     * takes a regex, but these prefixes hold no special characters, so only the leading literal
     * prefix changes.
     */
    private static void transferLegacyFileStructureToIosStructure(File legacyRoot, Application app) {
        File[] flist = legacyRoot.listFiles();
        File pendingDir = Static.directoryUploadPending(app);
        if (flist != null) {
            for (File legacyFile : flist) {
                final String filename = legacyFile.getName();
                boolean failed = false;

                String newFileName = null;
                if (filename.startsWith("log_")) {
                    newFileName = filename;
                    failed = !legacyFile.renameTo(new File(pendingDir, newFileName));
                } else if (filename.startsWith("event_chunk_")) {
                    newFileName = filename.replaceFirst("event_chunk_", "recovered_session_");
                    failed = !legacyFile.renameTo(new File(pendingDir, newFileName));
                } else if (filename.startsWith("crash_")) {
                    newFileName = filename.replaceFirst("crash_", "crash_report_");
                    failed = !legacyFile.renameTo(new File(pendingDir, newFileName));
                }
                if (failed) {
                    Log.v("Failed to move legacy file: '"+legacyFile+"' -> '" + new File(pendingDir, newFileName) + "'");
                }
            }
        }
    }
}
