/*
 * Static helpers that convert between epoch milliseconds, calendar fields and text, reading and
 * building fields in UTC unless a zone ID is given. Zone shifts such as getDateLocal, fromTz and
 * toTz format an instant as wall-clock text in one zone and parse that text back in another. That
 * moves the instant by the difference of the two offsets and drops its milliseconds.
 */
package by.pelroria.dark123us.vdutils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class VdDate {

    public final static String TZ_UTC = "UTC";
    /**
     * Computed once at class load as the ID of the default zone, so later changes of the default
     * zone are not seen.
     */
    public final static String TZ_LOCAL = getTzLocal();
    public final static String FORMAT = "yyyy-MM-dd HH:mm:ss";
    public final static String FORMAT_HOUR_MINUTE = "HH:mm";
    public final static String FORMAT_TIME = "HH:mm:ss";
    public final static String FORMAT_DAY = "yyyy-MM-dd";
    public final static String FORMAT_MILLISECONDS = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * The Z is a quoted literal, so the text is correct UTC only when formatted with TZ_UTC, as
     * the overloads without a zone are.
     */
    public final static String FORMAT_JS = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * % and the digits are not pattern letters, so %20 is copied as is, giving a URL-encoded space
     * between the date and the time.
     */
    public final static String FORMAT_GET_SERVER = "yyyy-MM-dd%20HH:mm:ss";
    public final static String FORMAT_PHOTONAME = "yyyyMMddHHmmssSSS";

    private static String getTzLocal() {
        // A short name such as "CEST" or "MSK" is no zone ID and would be read as GMT.
        return TimeZone.getDefault().getID();
    }

    private VdDate() {
        // Thrown so that not even reflection can create an instance.
        throw new AssertionError();
    }

    public static long getTime() {
        return getDate();
    }

    public static long getDate(){
        // An epoch value doesn't depend on the Calendar's zone, so this is simply the current
        // instant.
        return Calendar.getInstance(TimeZone.getTimeZone(TZ_UTC)).getTime().getTime();
    }

    public static long getDateLocal() {
        long res = getDate();
        // Local wall-clock text read back as UTC: at 12:00:00.500 UTC in a UTC+3 zone this returns
        // the instant 15:00:00.000 UTC.
        return strToLongDate(longToStrDateTZ(res,TZ_LOCAL));
    }

    public static long getDate(int year, int month, int day){
        return getDate(year,month,day,0,0,0);
    }

    public static long getDate(int year, int month, int day, int hour, int minute){
        return getDate(year,month,day,hour,minute,0);
    }

    public static long getDate(int year, int month, int day, int hour, int minute, int second){
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TZ_UTC));
        // Zeroing first clears the milliseconds, which set() leaves untouched, so results land on
        // whole seconds.
        cal.setTimeInMillis(0);
        // month is 1-based here; Calendar is lenient by default, so out-of-range fields roll over,
        // e.g. month 13 gives January of the next year.
        cal.set(year,month-1,day,hour,minute,second);
        return cal.getTime().getTime();
    }

    public static long getDate(int year, int month, int day, int hour, int minute, int second, String tz){
        // Same, but the fields are read as wall-clock time in tz.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(tz));
        cal.setTimeInMillis(0);
        cal.set(year,month-1,day,hour,minute,second);
        return cal.getTime().getTime();
    }

    public static int dayOfWeek(long date){
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TZ_UTC));
        cal.setTime(new Date(date));
        // Calendar numbering in UTC: Sunday is 1, Saturday is 7.
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    public static int dayOfWeekPn1(long date){
        int pn1 = 0;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TZ_UTC));
        cal.setTime(new Date(date));
        pn1=cal.get(Calendar.DAY_OF_WEEK);
        // Shifts to Monday-first numbering: Sunday 1 becomes 7, Monday 2 becomes 1, Saturday 7
        // becomes 6.
        if (pn1==1) pn1=7;
        else pn1--;
        return pn1;
    }

    public static long getDateBeginDay(long date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TZ_UTC));
        cal.setTime(new Date(date));
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        // Setting the fields just read leaves the date unchanged; only the zeroed time fields
        // matter, giving midnight of the UTC day, not the local one.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime().getTime();
    }

    public static long getDateEndDay(long date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TZ_UTC));
        cal.setTime(new Date(date));
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // The last millisecond of the UTC day, i.e. getDateBeginDay(date) + 86,399,999.
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime().getTime();
    }

    public static final long strToLongDate(String date) {
        return strToLongDate(date, VdDate.FORMAT, TZ_UTC);
    }

    public static final long strToLongDate(String date, String format) {
        return strToLongDate(date,format, TZ_UTC);
    }

    public static final long strToLongDateTZ(String date, String tz) {
        return strToLongDate(date, VdDate.FORMAT, tz);
    }

    public static final long strToLongDate(String date, String format, String tz) {
        // -1 marks null input and unparsable text alike.
        if (date == null) return -1;
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        formatter.setTimeZone(TimeZone.getTimeZone(tz));
        Date formatDate;
        try {
            // parse(String) reads from the start and ignores any text left after the pattern is
            // matched.
            formatDate = formatter.parse(date);
        } catch (ParseException e) {
            return -1;
        }
        return formatDate.getTime();
    }

    public static final String longToStrDate(long timestamp) {
        return longToStrDate(timestamp, VdDate.FORMAT, TZ_UTC);
    }

    public static final String longToStrDateTZ(long timestamp, String tz) {
        return longToStrDate(timestamp, VdDate.FORMAT, tz);
    }

    public static final String longToStrDate(long timestamp, String format) {
        return longToStrDate(timestamp,format, TZ_UTC);
    }

    public static final String longToStrDate(long timestamp, String format, String tz) {
        // A new formatter on each call, since SimpleDateFormat keeps mutable state and cannot be
        // shared across threads.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        // TimeZone.getTimeZone returns GMT for an unknown ID, so a misspelled zone formats as UTC
        // without any error.
        formatter.setTimeZone(TimeZone.getTimeZone(tz));
        return formatter.format(timestamp);
    }

    public static final long addDay(long timestamp) {
        return addDays(timestamp, 1);
    }

    public static final long decDay(long timestamp) {
        return addDays(timestamp, -1);
    }

    public static final long addDays(long timestamp, int delta) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TZ_UTC));
        cal.setTime(new Date(timestamp));
        // UTC has no daylight saving, so each day added is exactly 86,400,000 ms.
        cal.add(Calendar.DATE, delta);
        return cal.getTime().getTime();
    }

    public static final int getHour(long timestamp) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TZ_UTC));
        cal.setTime(new Date(timestamp));
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public static final int getMinute(long timestamp) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TZ_UTC));
        cal.setTime(new Date(timestamp));
        return cal.get(Calendar.MINUTE);
    }

    public static final int getYear(long timestamp) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TZ_UTC));
        cal.setTime(new Date(timestamp));
        return cal.get(Calendar.YEAR);
    }

    public static final int getMonth(long timestamp) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TZ_UTC));
        cal.setTime(new Date(timestamp));
        // Calendar.MONTH counts from 0; the +1 gives 1 for January through 12 for December.
        return cal.get(Calendar.MONTH) + 1;
    }

    public static final int getDay(long timestamp) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TZ_UTC));
        cal.setTime(new Date(timestamp));
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public static final long fromTz(long timestamp, String name) {
        // Wall clock in name is read as UTC: with name at UTC+3, 12:00 UTC becomes the instant
        // 15:00 UTC.
        return strToLongDate(longToStrDateTZ(timestamp, name));
    }

    public static final long fromTztoTz(long timestamp, String name_from, String name_to) {
        // Moves the instant by offset(from) minus offset(to), e.g. going from UTC+3 to UTC+1 adds
        // two hours.
        return strToLongDateTZ(longToStrDateTZ(timestamp, name_from), name_to);
    }

    public static final long toTz(long timestamp, String name) {
        // UTC wall clock is read in name, the reverse of fromTz: with name at UTC+3, 12:00 UTC
        // becomes 09:00 UTC.
        return strToLongDateTZ(longToStrDate(timestamp), name);
    }

}
