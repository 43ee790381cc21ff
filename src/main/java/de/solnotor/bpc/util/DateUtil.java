package de.solnotor.bpc.util;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DateUtil {

    /** "now", or "now" moved by a signed amount of s(econds), m(inutes), h(ours), d(ays) or w(eeks): "-30d", "now-12h". */
    private static final Pattern RELATIVE_VALUE = Pattern.compile("(?:now)?\\s*(?:([+-])\\s*(\\d+)\\s*([smhdw]))?");

    private DateUtil() {
    }

    /** A copy with the same nanoseconds; Timestamp(long) alone keeps only milliseconds. */
    public static Timestamp cloneTimestampWithNanos(Timestamp timestamp) {
        Timestamp clone = new Timestamp(timestamp.getTime());
        clone.setNanos(timestamp.getNanos());
        return clone;
    }

    /** A copy at the last nanosecond of its second: 10:00:00.123 becomes 10:00:00.999999999. */
    public static Timestamp cloneTimestampAndMaximizeNanos(Timestamp timestamp) {
        Timestamp clone = new Timestamp(timestamp.getTime());
        clone.setNanos(999_999_999);
        return clone;
    }

    public static Timestamp addDaysToTimestamp(int days, Timestamp timestamp) {
        Timestamp result = new Timestamp(timestamp.getTime() + days * 86_400_000L);
        result.setNanos(timestamp.getNanos());
        return result;
    }

    /** A calendar in that time zone, or null without a zone id. */
    public static Calendar getCalendar(String timeZoneId) {
        return StringUtil.isNullOrEmpty(timeZoneId) ? null : Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
    }

    public static Date getDateForRelativeValue(String relativeValue) {
        Matcher matcher = RELATIVE_VALUE.matcher(relativeValue == null ? "" : relativeValue.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a relative date: '" + relativeValue + "'");
        }
        long now = System.currentTimeMillis();
        if (matcher.group(1) == null) {
            return new Date(now);
        }
        long unit;
        switch (matcher.group(3)) {
            case "s":
                unit = 1_000L;
                break;
            case "m":
                unit = 60_000L;
                break;
            case "h":
                unit = 3_600_000L;
                break;
            case "d":
                unit = 86_400_000L;
                break;
            default:
                unit = 604_800_000L;
        }
        long amount = Long.parseLong(matcher.group(2)) * unit;
        return new Date("-".equals(matcher.group(1)) ? now - amount : now + amount);
    }
}
