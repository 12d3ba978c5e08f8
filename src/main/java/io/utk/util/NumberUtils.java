/*
 * Turns raw numbers, byte counts, durations and UTC timestamps into display text, and parses or
 * tests numeric strings. The methods are independent of each other. The only state they share is
 * one Random used by randInt and one SimpleDateFormat, which getMillisecondsFromTimestamp sets to
 * UTC on every call.
 */
package io.utk.util;

import android.text.TextUtils;

import io.utk.Constants;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class NumberUtils {

    private static final Random random = new Random();
    private static final SimpleDateFormat simpleDateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public static long getMillisecondsFromTimestamp(final String timestamp) {
        try {
            // The text is read as UTC whatever the device zone is. Any failure, including text
            // that does not match the pattern, is logged and falls through to the current time
            // below.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return simpleDateFormat.parse(timestamp).getTime();
        } catch (final Exception e) {
            LogUtils.log(NumberUtils.class, String.format(Constants.STRING_FORMAT_LOCALE,
                    "Failed to parse timestamp to milliseconds (Timestamp: %s)",
                    timestamp), e);
        }

        return System.currentTimeMillis();
    }

    /**
     * Values below 500 print as a rounded integer. Larger values are divided by 1000, keeping one
     * truncated decimal, and given the suffix at index power; while the quotient is still 1000 or
     * more it recurses with the next suffix. For example, 1234 gives 1.2 and prints 1.2k, 15000
     * gives 15.0, which is round, and prints 15k, 12345 gives 12.3, which is above 9.99, and
     * prints 12k, and 500 prints 0.5k.
     */
    private static String getHumanReadableCount(double number, int power) {
        if (number < 500) {
            return Long.toString(Math.round(number));
        }

        final char[] suffixes = new char[]{'k', 'm', 'b', 't'};
        // The cast to long and the integer division by 100 truncate first, so 1299 becomes 1.2,
        // not 1.3.
        double nmbr = (long) number / 100 / 10d;
        boolean isRound = (nmbr * 10d) % 10d == 0;

        return nmbr < 1000 ?
                (nmbr > 99.9d || isRound || (!isRound && nmbr > 9.99d) ?
                        (int) nmbr * 10 / 10 : nmbr + "") + "" + suffixes[power] :
                getHumanReadableCount(nmbr, power + 1);
    }

    public static String getHumanReadableCount(double number) {
        return getHumanReadableCount(number, 0);
    }

    public static String getHumanReadableCount(long number) {
        return getHumanReadableCount((double) number);
    }

    public static String getHumanReadableByteCount(long bytes, boolean si) {
        final int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the floor of log base unit of bytes and picks the prefix. For example, 1536 with
        // si false gives exp 1, prefix Ki and 1.5 KiB.
        final int exp = (int) (Math.log(bytes) / Math.log(unit));
        final String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static String getHumanReadableDuration(final long _millis) {
        if (_millis <= 0) {
            return "0 Seconds";
        }

        long millis = _millis;
        final long days = TimeUnit.MILLISECONDS.toDays(millis);
        millis -= TimeUnit.DAYS.toMillis(days);
        final long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= TimeUnit.MINUTES.toMillis(minutes);
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);

        // Every unit is written out, then a leading zero days, zero hours and zero minutes are
        // removed, while seconds always stay. For example, 86,460,000 ms gives 1 Days 1 Minutes 0
        // Seconds.
        return new StringBuilder(64)
                .append(days)
                .append(" Days ")
                .append(hours)
                .append(" Hours ")
                .append(minutes)
                .append(" Minutes ")
                .append(seconds)
                .append(" Seconds")
                .toString()
                .replaceAll("^(0 Days)", "")
                .replaceAll("( 0 Hours)", "")
                .replaceAll("( 0 Minutes)", "");
    }

    public static int parseInt(final String _string) {
        // Null, empty and non-integer text all return 0, so callers cannot tell them apart from a
        // real 0.
        return !TextUtils.isEmpty(_string) && NumberUtils.isInteger(_string) ? Integer.parseInt(_string) : 0;
    }

    public static int randInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        // Both bounds are inclusive, because nextInt gets max - min + 1; randInt(1, 3) can return
        // 1, 2 or 3.
        return random.nextInt((max - min) + 1) + min;
    }

    public static boolean isInteger(final String _string) {
        try {
            Integer.parseInt(_string);
        } catch (NumberFormatException _e) {
            return false;
        }
        return true;
    }

    public static boolean isLong(final String _string) {
        try {
            Long.parseLong(_string);
        } catch (NumberFormatException _e) {
            return false;
        }
        return true;
    }

    public static boolean isPower2(final int _integer) {
        // -x & x keeps only the lowest set bit, which equals x only when at most one bit is set.
        // So 8 gives true, 12 gives 4 and false, and 0 also gives true.
        return (-_integer & _integer) == _integer;
    }
}
