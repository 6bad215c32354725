/*
 * Plain JUnit tests of VdPeriod, a weekly schedule built from day and time-range commands. Each
 * command pairs a day code with an eight-digit start and end, HHMMHHMM. addPeriod merges and sorts
 * ranges per day, and getCommand prints them as day=range joined by dots. getAlert gives the next
 * start at or after a moment, and inRange gives the end of the range holding it; both return -1
 * when there is none. toString output fed to setPeriods rebuilds the same schedule.
 */
package by.pelroria.dark123us.vdfusedlocation;

import static by.pelroria.dark123us.vdutils.VdDate.getDate;
import static org.junit.Assert.*;

import org.junit.Test;

public class VdPeriodTest {
    // 2024-01-01 is a Monday; times are UTC.
    private static long mon(int day, int hour, int minute) {
        return getDate(2024, 1, day, hour, minute);
    }

    @Test
    public void job35_weeklyRangesAlertsAndStorage() {
        VdPeriod p = new VdPeriod();
        // W expands to days 1 to 5 and 6 is a single day, as the printed command shows.
        String[][] commands = {{"W", "08001700"}, {"6", "10001200"}};
        for (String[] c : commands) {
            assertTrue(p.isCommand(c[0], c[1]));
            p.addPeriod(c[0], c[1]);
        }
        assertEquals("1=08001700.2=08001700.3=08001700.4=08001700.5=08001700.6=10001200", p.getCommand());
        assertEquals(mon(1, 8, 0), p.getAlert(mon(1, 7, 0)));
        // At 09:00 Monday is already past that day's start, so the alert moves to Tuesday 08:00.
        assertEquals(mon(2, 8, 0), p.getAlert(mon(1, 9, 0)));
        // Saturday 13:00 is after the last range of the week, so the alert wraps to the next
        // Monday, the 8th.
        assertEquals(mon(8, 8, 0), p.getAlert(mon(6, 13, 0)));
        assertEquals(mon(1, 17, 0), p.inRange(mon(1, 12, 0)));
        // The end bound counts as inside the range.
        assertEquals(mon(1, 17, 0), p.inRange(mon(1, 17, 0)));
        assertEquals(-1, p.inRange(mon(1, 18, 0)));
        assertEquals(p.getCommand(), new VdPeriod().setPeriods(p.toString()).getCommand());
    }

    @Test
    public void rangesMergeSortClipAndClear() {
        VdPeriod p = new VdPeriod();
        // 08-10 and 09-11 overlap into 08-11, and 07-08:30 then extends it to 07-11.
        p.addPeriod("1", "08001000").addPeriod("1", "09001100").addPeriod("1", "07000830");
        assertEquals("1=07001100", p.getCommand());
        p.addPeriod("1", "12001300").addPeriod("1", "05000600");
        assertEquals("1=05000600.1=07001100.1=12001300", p.getCommand());
        // 11-12 touches both neighbours and joins them into 07-13; 09-10 already falls inside.
        p.addPeriod("1", "11001200").addPeriod("1", "09001000");
        assertEquals("1=05000600.1=07001300", p.getCommand());
        // The reversed range on day 2 and the day-9 range are dropped, and 23-25 on day 3 is
        // clipped to 2400.
        p.addPeriod("1", "04002300").addPeriod("2", "10000900").addPeriod("3", "23002500").addPeriod("9", "01000200");
        assertEquals("1=04002300.3=23002400", p.getCommand());
        // Only the later day-7 range survives these three commands.
        p.addPeriod("H", "01000200").addPeriod("0", "00000000").addPeriod("7", "03000400");
        assertEquals("7=03000400", p.getCommand());
    }

    @Test
    public void commandsAlertsAndBadInput() {
        assertFalse(new VdPeriod().isCommand("8", "08001700"));
        assertFalse(new VdPeriod().isCommand("1", "0800"));
        assertEquals(-1, new VdPeriod().getAlert(mon(1, 0, 0)));
        VdPeriod p = new VdPeriod().addPeriod("1", "08001700");
        assertEquals(mon(1, 8, 0), p.getAlert(mon(1, 8, 0)));
        assertEquals(mon(8, 8, 0), p.getAlert(mon(1, 9, 0)));
        // Input that yields no ranges or does not parse leaves the schedule unchanged.
        p.setPeriods("[[]]").setPeriods("not json");
        assertEquals("1=08001700", p.getCommand());
    }
}
