/*
 * Holds one instant as UTC epoch milliseconds, built from milliseconds, a Date or parsed text,
 * plus a string form returned by toString. Helpers round the instant down to the start of its UTC
 * hour, day or month through date4j. Static FastDateFormat instances print it either in UTC or in
 * the device's default zone. No method changes the fields after construction.
 */
package com.pelrafen.axxon_face.model;

import hirondelle.date4j.DateTime;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DateParser;
import org.apache.commons.lang3.time.DatePrinter;
import org.apache.commons.lang3.time.FastDateFormat;

public class AxxonDateTime {
    public static String regexpPattern = "\\d+T\\d+[\\.\\d+]+";
    private long dateUtc;
    private String dateString;
    private static TimeZone utc = TimeZone.getTimeZone("UTC");
    private static final DateParser format = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", utc, Locale.US);
    /**
     * This compact UTC form is written by the millisecond and Date constructors. The trailing 000
     * is literal, so milliseconds show as six fraction digits: 123 ms prints as .123000.
     */
    private static final FastDateFormat formatX = FastDateFormat.getInstance("yyyyMMdd'T'HHmmss.SSS000", utc, Locale.US);
    /**
     * The local formatters read the default time zone once, when the class loads, so a later zone
     * change on the device does not affect them.
     */
    private static final DatePrinter formatLocalTime = FastDateFormat.getInstance("HH:mm", TimeZone.getDefault(), Locale.US);
    private static final DatePrinter formatLocalDate = FastDateFormat.getInstance("yyyy-MM-dd", TimeZone.getDefault(), Locale.US);
    private static final DatePrinter formatLocalTimeSec = FastDateFormat.getInstance("ss", TimeZone.getDefault(), Locale.US);
    private static final DatePrinter formatLocalTimeWithSec = FastDateFormat.getInstance("HH:mm.ss", TimeZone.getDefault(), Locale.US);
    private static final DatePrinter formatLocalDateTime = FastDateFormat.getInstance("yyyy-MM-dd HH:mm.ss", TimeZone.getDefault(), Locale.US);
    private static final DatePrinter formatServerDateTime = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS", utc, Locale.US);
    public static AxxonDateTime DistantPast = new AxxonDateTime(DateTime.forDateOnly(2000, 1, 1).getMilliseconds(utc));
    /**
     * This is the largest int count of seconds, 2147483647, turned into milliseconds. The L suffix
     * makes the multiplication use long math so it does not overflow int.
     */
    public static AxxonDateTime DistantFuture = new AxxonDateTime(Integer.MAX_VALUE * 1000L);

    public static AxxonDateTime nowUtc() {
        return new AxxonDateTime(DateTime.now(utc).getMilliseconds(utc));
    }

    public static AxxonDateTime from(long dateLong) {
        return new AxxonDateTime(dateLong);
    }

    public AxxonDateTime(long milliseconds) {
        dateUtc = milliseconds;
        dateString = formatX.format(new Date(dateUtc));
    }

    public AxxonDateTime(Date date) {
        dateUtc = date.getTime();
        dateString = formatX.format(new Date(dateUtc));
    }

    public AxxonDateTime(String dateString) throws ParseException {
        // Unlike the other constructors, this one keeps the text exactly as given, so toString
        // echoes the input rather than the formatX form. The input must be yyyy-MM-dd'T'HH:mm:ss
        // with an optional fraction after a single dot. An unparsable string throws
        // ParseException.
        this.dateString = dateString;
        String[] split = dateString.split(Pattern.quote("."));
        if (split.length == 2) {
            // The fraction is read as a decimal part of a second: a fraction of 25 becomes "0.25",
            // and 1000 * 0.25 adds 250 ms to the whole-second time. Text with more than one dot
            // skips this branch and goes whole to the parser.
            dateUtc = format.parse(split[0]).getTime() + (long) (1000 * Float.parseFloat("0." + split[1]));
        } else {
            dateUtc = format.parse(dateString).getTime();
        }
    }

    public long getDateUtc() {
        return dateUtc;
    }

    public long getStartOfHourUtc() {
        DateTime dateTime = DateTime.forInstant(dateUtc, utc);
        // Adds the current hour count to the start of the UTC day, so 14:37:12 becomes 14:00:00.
        // The hour is below 24, so the day-overflow rule never applies.
        return dateTime.getStartOfDay().plus(0, 0, 0, dateTime.getHour(), 0, 0, 0, DateTime.DayOverflow.FirstDay).getMilliseconds(utc);
    }

    public long getStartOfDayUtc() {
        return DateTime.forInstant(dateUtc, utc).getStartOfDay().getMilliseconds(utc);
    }

    public long getStartOfMonthUtc() {
        return DateTime.forInstant(dateUtc, utc).getStartOfMonth().getMilliseconds(utc);
    }

    @Override
    public String toString(){
        return dateString;
    }

    public String toLocalDateTimeString() {
        return formatLocalDateTime.format(new Date(dateUtc));
    }

    public String toLocalTimeString() {
        return formatLocalTime.format(new Date(dateUtc));
    }

    public String toLocalDateString() {
        return formatLocalDate.format(new Date(dateUtc));
    }

    public String toLocalSecondsString() {
        return formatLocalTimeSec.format(new Date(dateUtc));
    }

    public String toLocalTimeWithSecString() {
        return formatLocalTimeWithSec.format(new Date(dateUtc));
    }

    public String toServerTimeString() {
        // Prints UTC with dashes, colons and a three-digit fraction, the layout the String
        // constructor parses.
        return formatServerDateTime.format(new Date(dateUtc));
    }
}
