/*
 * Checks VdDate's conversions between epoch milliseconds, calendar parts and text, all in UTC
 * unless a zone id is passed. Expected values are written as offsets from the fixed instant T, in
 * hours of H.
 */
package by.pelroria.dark123us.vdutils;

import static by.pelroria.dark123us.vdutils.VdDate.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class VdDateTest {
    private static final long H = 3600000L;
    // Monday 2024-01-01 12:00:05 UTC
    private static final long T = 1704110405000L;

    @Test
    public void partsAndDaysInUtcWithOneBasedMonths() {
        // Months are one-based, so (2024, 1, 1) is January. A zone argument moves the result back
        // by that zone's offset: 12:00:05 at GMT+03:00 is T minus 3 hours. The three-argument form
        // gives midnight.
        assertEquals(T, getDate(2024, 1, 1, 12, 0, 5));
        assertEquals(T - 3 * H, getDate(2024, 1, 1, 12, 0, 5, "GMT+03:00"));
        assertEquals(T - 12 * H - 5000, getDate(2024, 1, 1));
        assertEquals(Calendar.MONDAY, dayOfWeek(T));
        // dayOfWeekPn1 numbers Monday 1 and Sunday, six days on, 7, unlike Calendar.MONDAY, which
        // is 2.
        assertEquals(1, dayOfWeekPn1(T));
        assertEquals(7, dayOfWeekPn1(addDays(T, 6)));
        assertEquals(getDate(2024, 1, 1), getDateBeginDay(T));
        // End of day is one millisecond before the next day begins.
        assertEquals(getDate(2024, 1, 2) - 1, getDateEndDay(T));
        long feb = addDays(T, 31);
        assertEquals("2024 2 1 12 0", getYear(feb) + " " + getMonth(feb) + " " + getDay(feb) + " " + getHour(feb) + " " + getMinute(feb));
        assertEquals(2023, getYear(decDay(T)));
        assertEquals(T + 24 * H, addDay(T));
    }

    @Test
    public void localZoneIsTheDevicesZone() throws Exception {
        TimeZone def = TimeZone.getDefault();
        // getTzLocal is private, so it is reached by reflection; comparing offsets at one instant
        // accepts any returned id that gives the device zone's offset.
        Method local = VdDate.class.getDeclaredMethod("getTzLocal");
        local.setAccessible(true);
        long now = System.currentTimeMillis();
        try {
            for (String zone : new String[]{"Europe/Minsk", "Europe/Berlin", "Australia/Sydney"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                assertEquals(zone, TimeZone.getDefault().getOffset(now),
                        TimeZone.getTimeZone((String) local.invoke(null)).getOffset(now));
            }
        } finally {
            // Restores the default zone so later tests run in the zone they started with.
            TimeZone.setDefault(def);
        }
    }

    @Test
    public void textsAndZones() {
        assertEquals("2024-01-01 12:00:05", longToStrDate(T));
        assertEquals("2024-01-01T12:00:05Z", longToStrDate(T, FORMAT_JS));
        // FORMAT_GET_SERVER writes the space as %20; null or unparseable text gives -1.
        assertEquals("2024-01-01%2012:00:05", longToStrDate(T, FORMAT_GET_SERVER));
        assertEquals("2024-01-01 15:00:05", longToStrDateTZ(T, "GMT+03:00"));
        assertEquals(T, strToLongDate("2024-01-01 12:00:05"));
        assertEquals(getDate(2024, 1, 1), strToLongDate("2024-01-01", FORMAT_DAY));
        assertEquals(T, strToLongDateTZ("2024-01-01 15:00:05", "GMT+03:00"));
        assertEquals(-1, strToLongDate(null));
        assertEquals(-1, strToLongDate("01.01.2024"));
        // fromTz adds the zone offset and drops the milliseconds (T + 123 becomes T + 3 h), toTz
        // subtracts it, and converting from +03:00 to +01:00 yields T + 2 h.
        assertEquals(T + 3 * H, fromTz(T + 123, "GMT+03:00"));
        assertEquals(T - 3 * H, toTz(T, "GMT+03:00"));
        assertEquals(T + 2 * H, fromTztoTz(T, "GMT+03:00", "GMT+01:00"));
    }
}
