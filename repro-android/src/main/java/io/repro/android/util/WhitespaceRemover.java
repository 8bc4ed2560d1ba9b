/*
 * Trims leading and trailing runs of spaces, newlines, carriage returns and tabs from custom event
 * names and user profile keys. Each side that is trimmed logs a warning naming the target type;
 * whitespace inside the string is kept.
 */
package io.repro.android.util;

import io.repro.android.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WhitespaceRemover {
    /**
     * The backslashes reach the regex as escapes, giving a character class of exactly these four
     * characters; other Unicode whitespace is not removed.
     */
    private static final String WHITE_SPACE_LISTS = " \\n\\r\\t"; // white space, new line, carriage return, tab
    private static final Pattern LEADING_WHITE_SPACE_PATTERN = Pattern.compile("^[" + WHITE_SPACE_LISTS + "]+");
    private static final Pattern TRAILING_WHITE_SPACE_PATTERN = Pattern.compile("[" + WHITE_SPACE_LISTS + "]+$");

    private WhitespaceRemover() {}

    public enum TargetType {CustomEventName, UserProfileKey}

    /**
     * Example: "\t my event \n" becomes "my event" and logs two warnings. A null string or null
     * type returns null.
     */
    public static String remove(String str, TargetType targetType) {
        if (str == null || targetType == null) {
            return null;
        }

        final Matcher leadingWhiteSpaceMatcher = LEADING_WHITE_SPACE_PATTERN.matcher(str);
        if (leadingWhiteSpaceMatcher.find()) {
            Log.w("Remove tabs and half width space and new lines and carriage return from the beginning of " + targetType.name());
            str = leadingWhiteSpaceMatcher.replaceFirst("");
        }

        // Runs on the already trimmed string, so a string made only of whitespace is emptied in
        // the first step and not matched here.
        final Matcher trailingWhiteSpaceMatcher = TRAILING_WHITE_SPACE_PATTERN.matcher(str);
        if (trailingWhiteSpaceMatcher.find()) {
            Log.w("Remove tabs and half width space and new lines and carriage return from the end of " + targetType.name());
            str = trailingWhiteSpaceMatcher.replaceFirst("");
        }

        return str;
    }
}
