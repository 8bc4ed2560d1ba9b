/*
 * Wraps java.io.File operations for creating, deleting, checking, sizing, moving, listing and
 * ordering files so that each returns a plain result instead of throwing. A SecurityException
 * (and, for move, a NullPointerException) is logged through L and turned into false, 0, an empty
 * list or the unsorted input. mkdir checks directoryExists first. remove delegates to a
 * depth-first recursive delete that empties a directory before deleting it.
 * orderFilesByCreationDate sorts a copy of the list with a comparator built for the requested
 * direction. The class keeps no state, so calls can come in any order.
 */
package io.repro.android.actor.util;

import io.repro.android.L;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileSystem {

    /**
     * Returns true at once when the directory already exists, so repeated calls succeed. mkdirs
     * also creates missing parent directories, and a false from it, such as when a regular file
     * already sits at that path, is logged and returned.
     */
    public static boolean mkdir(File path) {
        try {
            if (directoryExists(path)) {
                return true;
            }
            if (!path.mkdirs()) {
                L.Error("Failed to create directory '%s'", path);
                return false;
            }
            L.Trace("mkdir succeeded: '%s'", path);
            return true;
        } catch (SecurityException se) {
            L.Error("SecurityException while creating directory: " + path, se);
            return false;
        }
    }

    /**
     * Recursive delete a file or a folder.
     * Keeps deleting the remaining entries if one of them fails to delete.
     * A deletion failure always results in a false return value.
     * @param root The file to delete
     * @return result boolean
     */
    private static boolean recursive_remove(File root) {

        boolean res = true;

        // Children go first because File.delete fails on a non-empty directory. When listFiles
        // returns null (an I/O error), the directory delete below is still attempted.
        if (root.isDirectory()) {
            File[] children = root.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!recursive_remove(child)) {
                        // continue cleanup, but mark result as false, so the caller gets informed
                        res = false;
                    }
                }
            }
        }

        // A failure here returns false at once even if every child was removed. A success returns
        // res, which still carries any child failure.
        if (!root.delete()) {
            // retry once before giving up
            if (!root.delete()) {
                L.Error("Failed to delete: '%s'", root);
                return false;
            }
        }

        return res;
    }

    /**
     * A missing path counts as success, so removing the same path twice returns true both times.
     */
    public static boolean remove(File path) {
        try {
            if (!path.exists()) { // path is already not existing, make sure we report this
                return true;
            }
            if (!recursive_remove(path)) {
                L.Error("Failed to remove directory '%s'", path);
                return false;
            }
            L.Trace("removing succeeded: '%s'", path);
            return true;
        } catch (SecurityException se) {
            L.Error("SecurityException while recursive removing directory: " + path, se);
            return false;
        }
    }

    public static boolean fileExists(File path) {
        try {
            return path.exists() && path.isFile();
        } catch (SecurityException se) {
            L.Error("SecurityException while checking if file exists: " + path, se);
            return false;
        }
    }

    public static boolean directoryExists(File path) {
        try {
            return path.exists() && path.isDirectory();
        } catch (SecurityException se) {
            L.Error("SecurityException while checking if directory exists: " + path, se);
            return false;
        }
    }

    /**
     * File.length gives 0 for a missing file, so 0 here does not tell an empty file, a missing
     * file and a security failure apart.
     */
    public static long fileSize(File path) {
        try {
            return path.length();
        } catch (SecurityException se) {
            L.Error("SecurityException while checking file size for: " + path, se);
            return 0;
        }
    }

    public static boolean move(File srcPath, File destPath) {
        try {
            if (!srcPath.renameTo(destPath)) {
                L.Error("Failed to move file: '%s' to '%s'", srcPath, destPath);
                return false;
            }
            return true;
        } catch (SecurityException se) {
            L.Error(String.format("SecurityException while moving file: '%s' to '%s'", srcPath, destPath), se);
            return false;
        } catch (NullPointerException ne) {
            L.Error("NullPointerException while moving file: " + srcPath, ne);
            return false;
        }
    }

    /**
     * A null from listFiles (the path is not a directory or can't be read) becomes an empty list.
     * The list from Arrays.asList is fixed-size, so callers can't add or remove entries.
     */
    public static List<File> listFilesIn(File path) {
        try {
            File[] flist = path.listFiles();
            if (flist == null) {
                L.Trace("Can't list files in '%s'. Directory didn't exist.", path);
                return Collections.emptyList();
            }

            return Arrays.asList(flist);
        } catch (SecurityException se) {
            L.Error("SecurityException while listing files in path: " + path, se);
            return Collections.emptyList();
        }
    }

    public enum OrderMethod {
        Ascending,
        Descending
    }

    /**
     * Sorting works on a copy, so the caller's list keeps its order. The sort key is each file's
     * lastModified time. On a SecurityException the original list comes back unsorted.
     */
    public static List<File> orderFilesByCreationDate(List<File> filesToSort,
            OrderMethod orderMethod) {
        try {
            List<File> newList = new ArrayList<>(filesToSort);
            Collections.sort(newList, makeComparatorForFileCreationTime(orderMethod));
            return newList;
        } catch (SecurityException se) {
            L.Error("SecurityException while orderFilesByCreationDate", se);
            return filesToSort;
        }
    }

    /**
     * Ascending puts the oldest modification time first. Any other value, including null, gets the
     * descending comparator, which only swaps the arguments. Example: times 100 and 200 compare to
     * -1 when ascending, so 100 sorts first, and to 1 when descending.
     */
    private static Comparator<File> makeComparatorForFileCreationTime(OrderMethod orderMethod) {
        if (orderMethod == OrderMethod.Ascending) {
            return new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.compare(o1.lastModified(), o2.lastModified());
                }
            };
        } else {
            return new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.compare(o2.lastModified(), o1.lastModified());
                }
            };
        }
    }
}
