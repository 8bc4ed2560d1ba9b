/*
 * Static helpers for ISO 8601 time strings: one shifts a time by a millisecond offset by parsing
 * and reformatting it, and the other normalizes the UTC suffix.
 */
package io.repro.android.util;

import io.repro.android.Utils;

import java.util.Date;

public class EventChunkUtils {

    private EventChunkUtils() {
    }

    /*
     * Returns time offsetted by a given time.
     */
    public static String getFixedTime(String time, long timeOffset) {
        Date parsed = Utils.parseStringAsISO8601FormatDate(time);
        if (parsed == null) {
            // An unparsable time yields an empty string rather than null.
            return "";
        }
        // Example: an offset of 1500 moves 10:00:00.000 to 10:00:01.500.
        Date fixed = new Date(parsed.getTime() + timeOffset);
        return Utils.formatDateInISO8601(fixed);
    }

    /*
     * |dateString|の末尾が |:Z| の場合は |Z| に統一します。
     * 更に |Z| の直前の桁が0の場合は1に置き換えます（例: |.000Z| -> |.001Z|）。
     */
    public static String fixUTCTimeZoneInDateString(String res) {
        // This check keeps the substring calls below in range.
        if (res == null || res.length() < 2) {
            return res;
        }

        // UTC + 0 は記法が2つあるが、"Z"の記法に統一する
        if (res.endsWith(":Z")) {
            res = res.substring(0, res.length());
            res = res.substring(0, res.length() - 2) + "Z";
        }

        if (res.endsWith("Z")) {
            res = res.substring(0, res.length() - 1) + "Z";
            // Only a final zero changes, so .010Z becomes .011Z while .009Z stays.
            if (res.endsWith("0Z")) {
                // ミリ秒の末尾が0のとき 0 -> 1 という風に扱う
                res = res.substring(0, res.length() - 2) + "1Z";
            }
        }
        return res;
    }
}
