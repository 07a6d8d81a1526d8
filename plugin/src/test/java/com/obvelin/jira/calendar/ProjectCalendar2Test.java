package com.obvelin.jira.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvelin.jira.plugins.WorkCalendar;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import stubs.jira.Store;

public class ProjectCalendar2Test {

	/**
	 * Weekends Saturday and Sunday, 09:00-12:00 and 13:00-17:00 (7 hours), Friday 2024-03-08 off,
	 * Saturday 2024-03-16 worked.
	 */
	private static CalendarInfo calendar() {
		Store.reset();
		WorkCalendar work = new WorkCalendar("ada");
		work.parseWeekendDays("[6,0]");
		work.parseDailySchedule("09:00-12:00;13:00-17:00");
		work.parseSecondaryIds("[" + at(8, 0, 0).getTimeInMillis() + "]");
		work.parsePrimaryIds("[" + at(16, 0, 0).getTimeInMillis() + "]");
		return new ProjectCalendar2(null, work);
	}

	private static Calendar at(int dayOfMarch, int hour, int minute) {
		return new GregorianCalendar(2024, Calendar.MARCH, dayOfMarch, hour, minute);
	}

	private static Timestamp ts(int dayOfMarch, int hour, int minute) {
		return new Timestamp(at(dayOfMarch, hour, minute).getTimeInMillis());
	}

	@Test
	public void workingDaysSkipWeekendsAndHolidaysButKeepWorkingDates() {
		CalendarInfo calendar = calendar();
		assertTrue(calendar.isWorkingDay(at(4, 10, 0)));
		assertFalse(calendar.isWorkingDay(at(9, 10, 0)));
		assertFalse(calendar.isWorkingDay(at(8, 10, 0)));
		assertTrue(calendar.isWorkingDay(at(16, 10, 0)));

		Calendar saturday = at(9, 10, 0);
		calendar.moveToWorkingDay(saturday, 1);
		assertEquals(at(11, 10, 0), saturday);
		Calendar sunday = at(10, 10, 0);
		calendar.moveToWorkingDay(sunday, -1);
		assertEquals(at(7, 10, 0), sunday);
		assertEquals(at(9, 10, 0), calendar.moveToWorkingDay(at(9, 10, 0), 1, true));
	}

	@Test
	public void workingTimeCountsTheDailyScheduleOfWorkingDays() {
		CalendarInfo calendar = calendar();
		// Thursday 10:00 to 17:00 is 6 h, the holiday and the weekend count nothing, Monday 09:00
		// to 11:00 is 2 h; the order of the two instants does not matter.
		assertEquals(8 * 3600, calendar.countWorkingTime(ts(7, 10, 0), ts(11, 11, 0), false));
		assertEquals(8 * 3600, calendar.countWorkingTime(ts(11, 11, 0), ts(7, 10, 0), false));
		// Whole days in between count the daily hours.
		assertEquals(21 * 3600, calendar.countWorkingTime(ts(4, 9, 0), ts(6, 17, 0), false));
		// Free time counts every day.
		assertEquals(29 * 3600, calendar.countWorkingTime(ts(7, 10, 0), ts(11, 11, 0), true));
		// Within one day only the scheduled periods count: 10:30-12:00 and 13:00-14:00.
		assertEquals(9000, calendar.workingSecondsBetween(at(4, 10, 30), at(4, 14, 0), false));
	}
}
