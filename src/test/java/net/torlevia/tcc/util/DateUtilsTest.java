/*
 * Unit tests for DateUtils: Monday-first weekday ordering, day start and end bounds,
 * comma-separated ? placeholder lists, strict day/month/year validation, and duration formatting
 * whose hours are not capped.
 */
package net.torlevia.tcc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DateUtilsTest {

    @Test
    public void daysSortMondayFirstWhateverTheCaseAndUnknownDaysLast() {
        // Monday is 0 and Sunday 6; any case and three-letter abbreviations are accepted, and an
        // unknown name or null sorts last as 7. Each assertion goes through a different one of the
        // four methods.
        assertEquals(0, DateUtils.dayOfWeekIndex("monday"));
        assertEquals(6, DateUtils.getDaySortOrder("SUNDAY"));
        assertEquals(2, DateUtils.getSortOrder("Wed"));
        assertEquals(7, DateUtils.getDayOfWeekOrder("holiday"));
        assertEquals(7, DateUtils.dayOfWeekIndex(null));
    }

    @Test
    public void dayBoundsEnclosePrecisely() {
        Calendar calendar = Calendar.getInstance();
        // A leap day at 17:45:12; the end of day lies exactly 86,399,999 ms after its start, so
        // one millisecond more falls on the next day.
        calendar.set(2024, Calendar.FEBRUARY, 29, 17, 45, 12);
        Date date = calendar.getTime();

        Date start = DateUtils.startOfDay(date);
        Date end = DateUtils.endOfDay(date);

        assertTrue(DateUtils.isSameDay(start, date));
        assertTrue(DateUtils.isSameDay(end, date));
        assertEquals(24L * 60 * 60 * 1000 - 1, end.getTime() - start.getTime());
        assertFalse(DateUtils.isSameDay(new Date(end.getTime() + 1), date));
    }

    @Test
    public void placeholdersMatchTheArgumentCount() {
        assertEquals("?,?,?", DateUtils.placeholders(3));
        assertEquals("?", DateUtils.makePlaceholders(1));
        // Zero gives an empty string, not a lone ?.
        assertEquals("", DateUtils.placeholders(0));
    }

    @Test
    public void onlyRealDatesInDayMonthYearFormAreValid() {
        assertTrue(DateUtils.isValidDate("29/02/2024"));
        // 2023 is not a leap year, so its 29 February is rejected; so are other layouts and
        // trailing characters.
        assertFalse(DateUtils.isValidDate("29/02/2023"));
        assertFalse(DateUtils.isValidDate("2024-02-01"));
        assertFalse(DateUtils.isValidDate("01/02/2024x"));
    }

    @Test
    public void durationsCountHoursPastADay() {
        // 3725 s is 1 h 2 min 5 s; 900000 s is 250 h, and the hours do not wrap at 24.
        assertEquals("01:02:05", DateUtils.formatDuration(3725));
        assertEquals("250:00:00", DateUtils.formatDuration(900000));
    }
}
