package format;

import java.util.Locale;
import java.util.Vector;

/**
 * Display helpers: row numbers, times (milliseconds throughout), titles and the plain text of the
 * log markup that AppLogger writes.
 */
public final class TimeFormatter {
    private TimeFormatter() { }

    /** Row number as shown in the lists: 1 gives "1". */
    public static String formatNumber(Long n) {
        return String.valueOf(n.longValue());
    }

    /** Duration as HH:MM:SS, e.g. 90000 ms gives "00:01:30"; parts of a second are dropped. */
    public static String formatTime(long ms) {
        return hms(ms / 1000L);
    }

    /**
     * Countdown text as HH:MM:SS. A negative value shows as 0, and a started second counts as a whole
     * one, so "00:00:00" shows only once the time is up (4500 ms left gives "00:00:05").
     */
    public static String formatDuration(long ms) {
        if (ms < 0) {
            ms = 0;
        }
        return hms((ms + 999L) / 1000L);
    }

    /** Title for display: trimmed, null gives "". */
    public static String formatTitle(String title) {
        return title == null ? "" : title.trim();
    }

    /**
     * Plain text of the log markup: "&lt;BR //&gt;" and paragraph ends become line breaks, the p, FONT and
     * B tags are dropped and the entities &amp;lt; &amp;gt; &amp;quot; &amp;nbsp; &amp;amp; are decoded.
     * Other text in angle brackets is kept. null gives "".
     */
    public static String format(String htmlLog) {
        if (htmlLog == null) {
            return "";
        }
        String text = htmlLog
                .replaceAll("(?i)<br\\s*/*\\s*/*>", "\n")
                .replaceAll("(?i)</p\\s*>", "\n")
                .replaceAll("(?i)</?(p|font|b)(\\s[^<>]*)?>", "");
        return text
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&");
    }

    /** Milliseconds of the hours, minutes and seconds at indexes 0, 1 and 2. */
    public static Long fromHms(Vector<Long> hms) {
        long hours = hms.get(0);
        long minutes = hms.get(1);
        long seconds = hms.get(2);
        return (hours * 3600L + minutes * 60L + seconds) * 1000L;
    }

    /** Hours, minutes and seconds (indexes 0, 1, 2) of a time in milliseconds; parts of a second are dropped. */
    public static Vector<Long> toHms(Long ms) {
        long seconds = ms / 1000L;
        Vector<Long> hms = new Vector<>(3);
        hms.add(seconds / 3600L);
        hms.add(seconds / 60L % 60L);
        hms.add(seconds % 60L);
        return hms;
    }

    /** A time field with at least two digits: 5 gives "05". */
    public static String formatUnit(long value) {
        return String.format(Locale.US, "%02d", value);
    }

    /** A pause is named by its duration, the text its list row shows, e.g. "00:01:30". */
    public static String pauseName(Long ms) {
        return formatTime(ms);
    }

    private static String hms(long totalSeconds) {
        return formatUnit(totalSeconds / 3600L) + ":" + formatUnit(totalSeconds / 60L % 60L) + ":"
                + formatUnit(totalSeconds % 60L);
    }
}
