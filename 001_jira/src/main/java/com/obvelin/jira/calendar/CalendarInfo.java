package com.obvelin.jira.calendar;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A working-time calendar: which days are worked and how many seconds of work lie between two
 * instants.
 */
public interface CalendarInfo {

	boolean isDefault();

	String toJson();

	boolean isWorkingDay(Calendar date);

	/**
	 * Moves date in place, day by day in the given direction, until it is a working day.
	 */
	void moveToWorkingDay(Calendar date, int direction);

	Calendar moveToWorkingDay(Calendar current, int direction, boolean ignoreWorkingDays);

	long countWorkingTime(Timestamp from, Timestamp to, boolean includeAllDays);

	long workingSecondsBetween(Calendar leftDate, Calendar rightDate, boolean ignoreWorkingDays);
}
