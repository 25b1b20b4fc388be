package net.dorrilin.common;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Parsing, comparing and formatting of date-times in a given zone.
 */
public class DateUtil {

    public static DateTimeZone getLoginOrgTimezone() {

        // Same fallback to the device zone when no zone is stored.
        return PLUtil.getLoginOrgTimezone();

    }

    /**
     * Parses ISO 8601 text ("2024-03-01", "2024-03-01T09:30:00", with or without an offset).
     * Text without an offset is wall-clock time in the zone; the result is in the zone.
     * Throws IllegalArgumentException for text in any other form.
     */
    public static DateTime parseDateTime(String text, DateTimeZone zone) {

        // Text with an offset is converted into the zone. For example, "2024-03-01T14:30:00Z" in a
        // UTC-5 zone gives 09:30-05:00.
        return ISODateTimeFormat.dateTimeParser().withZone(zone).parseDateTime(text);

    }

    /**
     * Parses text in the given Joda pattern; text without an offset is read in the zone, and the
     * result is in the zone. Throws IllegalArgumentException when the text does not match.
     */
    public static DateTime parseDateTime(String text, String pattern, DateTimeZone zone) {

        return DateTimeFormat.forPattern(pattern).withZone(zone).parseDateTime(text);

    }

    /**
     * True when both instants fall on the same calendar date in the zone.
     */
    public static boolean isSameDate(DateTime first, DateTime second, DateTimeZone zone) {

        // Dates are compared after both instants move into the zone. 23:30Z and 00:30Z of the next
        // day are different dates in UTC but the same date at UTC-5.
        return first.withZone(zone).toLocalDate().isEqual(second.withZone(zone).toLocalDate());

    }

    public static String formatDateTime(DateTime dateTime, String pattern, DateTimeZone zone) {

        // The pattern is compiled on every call.
        return formatDateTime(dateTime, DateTimeFormat.forPattern(pattern).withZone(zone));

    }

    public static String formatDateTime(DateTime dateTime, DateTimeFormatter formatter) {

        // Prints in the formatter's zone when it has one, else in the DateTime's own zone.
        return formatter.print(dateTime);

    }

}
