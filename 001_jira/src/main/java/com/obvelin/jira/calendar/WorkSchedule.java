/*
 * Works out how many working seconds lie between two instants. Daily working periods are parsed
 * into a PeriodList of seconds-since-midnight ranges, and specific dates are kept as year-less
 * "MM-dd" strings. isWorkingDay combines the forced working dates, the weekend index string and
 * the non-working dates. workingSecondsBetween uses it to count a partial first day, whole days
 * and a partial last day, and countWorkingTime orders the two timestamps before calling it.
 */
package com.obvelin.jira.calendar;

import com.obvelin.jira.core.DateUtils;
import com.obvelin.jira.plugins.WorkCalendar;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a working time schedule.
 * <p>
 * This includes information such as when are working days and how much
 * time resources work on any given day.
 */
public abstract class WorkSchedule implements CalendarInfo {

	/**
	 * A working period within a day, stored as seconds since midnight.
	 */
	static class Period implements Comparable<Period> {
		private long start;
		private long end;

		public Period(String start, String end){
			this.start = parseTime(start);
			this.end = parseTime(end);
		}
		
		long parseTime(String time) {
			// Expects hours and minutes separated by a colon and does not read seconds, so "09:30"
			// gives 9*3600 + 30*60 = 34200.
			String[] parts = time.split(":");
			return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60;
		}
		
		public long overlapWith(long start, long end){
			// An empty or reversed range gives 0. Otherwise the overlap is the smaller end minus
			// the larger start. For example, period 09:00-12:00 (32400-43200) against 10:00-14:00
			// (36000-50400) gives 43200 - 36000 = 7200.
			if(start<end) {
				if(end > this.start && start < this.end){
					long result = Math.min(end, this.end) -Math.max(start, this.start);			
					return result>0?result:0;
				}
			}
			return 0;
		}
		
		public int compareTo(Period o) {
			return (int)(this.start - o.start);
		}
	}
	
	class PeriodList {
		
		private Period[] periods;
		private long earliestStart;
		private long latestEnd;
		
		/**
		 * Each entry must read "start-end", and earliestStart and latestEnd track the widest span.
		 * An entry without '-' ends parsing; the exception is printed, not rethrown. With no
		 * entries the bounds stay Long.MAX_VALUE and -1, so remainingSeconds and elapsedSeconds
		 * return 0.
		 */
		PeriodList(String[] periods) {
			this.periods = new Period[periods.length];
			try {
				this.earliestStart = Long.MAX_VALUE;
				this.latestEnd = -1;
				for(int i = 0; i < periods.length; i++) {
					String period = periods[i];
					if(period.indexOf('-') != -1) {
						String[] parts = period.split("-");
						this.periods[i] = new Period(parts[0], parts[1]);
						if(earliestStart > this.periods[i].start) {
							earliestStart = this.periods[i].start;
						}
						if(latestEnd < this.periods[i].end) {
							latestEnd = this.periods[i].end;
						}
					} else throw new ParseException("Wrong period format: " + period, i);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		long toSeconds(Calendar date) {
			// Reads the time of day only; the date part is ignored.
			return date.get(Calendar.HOUR_OF_DAY) * 3600 + date.get(Calendar.MINUTE) * 60 + date.get(Calendar.SECOND);
		}
		
		public long overlapSeconds(Calendar dateBegin, Calendar dateEnd) {
			long begin = toSeconds(dateBegin);
			long end = toSeconds(dateEnd);
			return overlapSecondsOfDay(begin, end);
		}

		public long overlapSecondsOfDay(long begin, long end) {
			long result = 0;
			// Sums the overlap with every period, so a gap between periods, such as a lunch break,
			// is not counted.
			for(Period p : periods) {
				result += p.overlapWith(begin, end);
			}
			return result;
		}
		

		public long remainingSeconds(Calendar date) {
			long begin = toSeconds(date);
			// Counts from the given time to latestEnd, i.e. the working time left on that day.
			return overlapSecondsOfDay(begin, latestEnd);
		}
		
		public long elapsedSeconds(Calendar date) {
			long end = toSeconds(date);
			// Counts from earliestStart to the given time, i.e. the working time already done that
			// day.
			return overlapSecondsOfDay(earliestStart, end);
		}

	}
	
	/**
	 * Holds day-of-week indices, 0 for Sunday through 6 for Saturday. isWorkingWeekday matches
	 * them and isWorkingDay then treats those days as off.
	 */
	protected String workingDays; // ex) [6,0]
	/**
	 * Used for every whole day between the first and last day, rounded to seconds: 7.5 hours gives
	 * 27000.
	 */
	protected float dailyHours;
	
	protected Set<String> nonWorkingDates; // ex) [12-24,12-25]
	protected Set<String> workingDates; // ex) [12-24,12-25]
	// set of holidays: strings like 11-04 month-day, according to Simple Date Format MM-dd
	
	private PeriodList periods;
	/**
	 * Shared by all instances, so every use is synchronized on it. The pattern drops the year, so
	 * a listed date recurs every year.
	 */
	private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("MM-dd");
	
	protected WorkSchedule(String workingDays, String[] periods, float dailyHours, Date[] workingDates, Date[] nonWorkingDates) {
		this.nonWorkingDates = toDaySet(nonWorkingDates);
		this.workingDates = toDaySet(workingDates);
		this.workingDays = workingDays;
		this.dailyHours = dailyHours;
		this.periods = new PeriodList(periods);
	}
	
	/**
	 * Builds the same state as the other constructor, taking the weekend string, daily periods,
	 * hours and both date lists from a WorkCalendar.
	 */
	protected WorkSchedule(WorkCalendar calendar) {
		String weekends = calendar.formatWeekendDays();
		String[] periods = calendar.getDailySchedule();
		float dailyHours = calendar.getDailyHours();
		Date[] workingDates = calendar.getPrimaryDates();
		Date[] nonWorkingDates = calendar.getSecondaryDates();
		this.nonWorkingDates = toDaySet(nonWorkingDates);
		this.workingDates = toDaySet(workingDates);
		this.workingDays = weekends;
		this.dailyHours = dailyHours;
		this.periods = new PeriodList(periods);
	}
	
	protected Set<String> toDaySet(Date[] dates) {
		Set<String> ret = new HashSet<String>();
		if(dates != null){
			for (Date date : dates) {
				synchronized (DAY_FORMAT) {
					ret.add(DAY_FORMAT.format(date));
				}
			}
		}
		return ret;
	}
	
	public long countWorkingTime(Timestamp timestampFrom,
			Timestamp timestampTo, boolean includeAllDays) {
		// Equal timestamps give 0. Otherwise the earlier one becomes from, so
		// workingSecondsBetween runs forward, and includeAllDays is passed as its
		// ignoreWorkingDays flag.
		if (timestampFrom.compareTo(timestampTo) == 0) {
			return 0;
		} else {
			Calendar from = GregorianCalendar.getInstance();
			Calendar to = GregorianCalendar.getInstance();
			if (timestampFrom.compareTo(timestampTo) > 0) {
				from.setTime(timestampTo);
				to.setTime(timestampFrom);
			} else {
				from.setTime(timestampFrom);
				to.setTime(timestampTo);
			}
			return workingSecondsBetween(from, to, includeAllDays);
		}
	}
	
	public long workingSecondsBetween(Calendar leftDate, Calendar rightDate, boolean ignoreWorkingDays) {
		long workingSecondsPerFullWorkingDay = Math.round(dailyHours * 3600);
		// When DateUtils.isSameMonthFrom reports the two dates alike, only the time-of-day overlap
		// with the periods is counted. No working-day check or rounding is applied in that case.
		if(DateUtils.isSameMonthFrom(leftDate, rightDate)){
			return periods.overlapSeconds(leftDate, rightDate);
		} else {
			long workingSeconds = 0;
			if(ignoreWorkingDays || isWorkingDay(leftDate)) {
				workingSeconds += periods.remainingSeconds(leftDate);
			}
			// leftDate is moved forward in place, so the caller's Calendar changes;
			// countWorkingTime passes fresh instances.
			leftDate.add(Calendar.DATE, 1);
			leftDate.set(Calendar.HOUR_OF_DAY, 0);
			if (leftDate.compareTo(rightDate) < 0) {
				// Each day stepped over adds one whole working day, until isSameMonthFrom matches
				// rightDate.
				while(!DateUtils.isSameMonthFrom(leftDate, rightDate)) {
					if(ignoreWorkingDays || isWorkingDay(leftDate)) {
						workingSeconds += workingSecondsPerFullWorkingDay;
					}
					leftDate.add(Calendar.DATE, 1);
				}
			}
			if(ignoreWorkingDays || isWorkingDay(rightDate)) {
				workingSeconds += periods.elapsedSeconds(rightDate);
			}
			// Round down to 15 minute intervals
			long totalMinutes = workingSeconds / 60;
			// Rounds down to quarter hours. For example, 8000 s is 133 minutes, which is 2 hours
			// plus 13/15 = 0 quarters, giving 7200 s.
			long hours = totalMinutes / 60;
			long minutes = totalMinutes % 60 / 15;
			workingSeconds = (hours * 60 + Math.round(minutes) * 15)* 60;
			return workingSeconds;
		}
	}
	
	public Calendar moveToWorkingDay(Calendar current, int direction, boolean ignoreWorkingDays) {
		// With ignoreWorkingDays set, the date is returned unchanged. Otherwise it steps by
		// direction, changing the caller's Calendar, until it reaches a working day.
		while (!isWorkingDay(current) && !ignoreWorkingDays) {
			current.add(Calendar.DATE, direction);
		}
		return current;
	}

	public void moveToWorkingDay(Calendar date, int direction) {
		while (!isWorkingDay(date)) {
			date.add(Calendar.DATE, direction);
		}
	}
	
	public boolean isWorkingDay(Calendar date) {
		String day;
		synchronized (DAY_FORMAT) {
			day = DAY_FORMAT.format(date.getTime());
		}
		// Order matters: a date in workingDates is working even on a weekend, and the weekend
		// indices are checked before nonWorkingDates.
		if (workingDates.contains(day)) {// working date overrides other settings for it
			return true;
		}
		if (isWorkingWeekday(workingDays, date)) {
			return false;
		}
		if (nonWorkingDates.contains(day)) {
			return false;
		}
		return true;
	}
	
	protected boolean isWorkingWeekday(String workingWeekdays, Calendar date) {
		int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
		if (workingWeekdays == null || workingWeekdays.length() == 0) {
			return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
		}
		// The index is DAY_OF_WEEK - 1, so Sunday is 0 and Saturday 6. The string is searched for
		// that digit, so "[6,0]" matches Saturday and Sunday, which is also the result when the
		// string is null or empty.
		return workingWeekdays.indexOf(String.valueOf(dayOfWeek - 1)) > -1;
	}
	
	/**
	 * Latest end of the daily working periods, in seconds since midnight.
	 */
	public long getDayEnd() {
		return periods.latestEnd;
	}
}
