/*
 * Converts between seconds of work and text such as "1w 2d 3h 15m". It uses a configurable number
 * of hours per day and days per week, 8 and 5 by default. The constructors split a number of
 * seconds into whole weeks, days, hours and minutes, or parse the text into those four fields.
 * normalize rounds the minutes and carries overflow upward. toString renders the fields, and
 * formatDuration chains constructor, normalize and toString using the configured time-tracking
 * settings.
 */
package com.obvelin.jira.core;

import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;

public class WorkDuration {
	private static final double DEFAULT_HOURS_PER_DAY = 8;
	private static final double DEFAULT_DAYS_PER_WEEK = 5;
	
	private int hours = 0;
	private int minutes = 0;
	private int days = 0;
	private int weeks = 0;
	
	private double hoursPerDay = DEFAULT_HOURS_PER_DAY; 
	private double daysPerWeek = DEFAULT_DAYS_PER_WEEK; 

	public WorkDuration() {
	}
	
	public WorkDuration(long durationInSeconds) {
		this(durationInSeconds, DEFAULT_HOURS_PER_DAY, DEFAULT_DAYS_PER_WEEK);
	}
	
	/**
	 * Example with 8 hours per day and 5 days per week: a week is 144000 seconds. So 162000
	 * seconds gives 1w with 18000 left over, which is less than a day, and that becomes 5h 0m.
	 * Seconds below a whole minute are dropped.
	 */
	public WorkDuration(long durationInSeconds, double hoursPerDay, double daysPerWeek){
		this.hoursPerDay = hoursPerDay;
		this.daysPerWeek = daysPerWeek;
		long workDuration = durationInSeconds;
		int secondsPerHour = 3600;
		int secondsPerDay = (int) (secondsPerHour * hoursPerDay);
		int secondsPerWeek = (int) (daysPerWeek * secondsPerDay);
		
		long remainingSeconds = workDuration;
		if ( workDuration >= secondsPerWeek ) {
			weeks = (int) (workDuration / secondsPerWeek);
			remainingSeconds = remainingSeconds % secondsPerWeek;
		}
		if ( remainingSeconds >= secondsPerDay ) {
			days = (int) (remainingSeconds / secondsPerDay);
			remainingSeconds = remainingSeconds % secondsPerDay;
		}
		
		if ( remainingSeconds >= secondsPerHour ) {
			hours = (int) (remainingSeconds / secondsPerHour);
			remainingSeconds = remainingSeconds % secondsPerHour;
		}
	
		minutes = (int) (remainingSeconds / 60);
	}
	
	public WorkDuration(String durationString) {
		// Uses the same defaults as the long constructor.
		this(durationString, DEFAULT_HOURS_PER_DAY, DEFAULT_DAYS_PER_WEEK);
	}
	
	/**
	 * Unit letters are searched in the order w, d, h, m, and each number is the text before its
	 * letter once earlier parts are cut off. "2d 4h" gives 2 days and 4 hours, while "90" with no
	 * letter leaves every field at 0. Text before a letter must be an integer, or parseInt throws.
	 */
	public WorkDuration(String durationString, double hoursPerDay, double daysPerWeek) {
		this.hoursPerDay = hoursPerDay;
		this.daysPerWeek = daysPerWeek;
		hours = 0;
		minutes = 0;
		days = 0;
		weeks = 0;

		String workDuration = durationString.toLowerCase();

		int wIndex = workDuration.indexOf("w");
		if (wIndex > -1) {
			weeks = Integer.parseInt(workDuration.substring(0, wIndex).trim());
			if (workDuration.length() > wIndex + 1) {
				workDuration = workDuration.substring(wIndex + 1);
			} else {
				workDuration = "";
			}
		}

		int dIndex = workDuration.indexOf("d");
		if (dIndex > -1) {
			days = Integer.parseInt(workDuration.substring(0, dIndex).trim());
			if (workDuration.length() > dIndex + 1) {
				workDuration = workDuration.substring(dIndex + 1);
			} else {
				workDuration = "";
			}
		}

		int hIndex = workDuration.indexOf("h");
		if (hIndex > -1) {
			hours = Integer.parseInt(workDuration.substring(0, hIndex).trim());

			if (workDuration.length() > hIndex + 1) {
				workDuration = workDuration.substring(hIndex + 1);
			} else {
				workDuration = "";
			}
		}

		int mIndex = workDuration.indexOf("m");
		if (mIndex > -1) {
			minutes = Integer.parseInt(workDuration.substring(0, mIndex).trim());
		}
	}

	public void normalize() {
		normalize(hoursPerDay, daysPerWeek);
	}
	
	/* rounds the minutes (to quarter hours below a day, to whole hours otherwise),
	 * then carries hours into days and days into weeks
	 */
	public void normalize(double hoursPerDay, double daysPerWeek) {
		int secondsPerHour = 3600;
		int secondsPerDay = (int) (secondsPerHour * hoursPerDay);
		int secondsPerWeek = (int) (secondsPerDay * daysPerWeek);
		
		double hoursPerDayDouble = secondsPerDay / (double)secondsPerHour;
		double daysPerWeekDouble = secondsPerWeek / (double)secondsPerDay;
		hoursPerDay = Math.floor(hoursPerDayDouble * 10.0) / 10.0;
		daysPerWeek = Math.floor(daysPerWeekDouble * 10.0) / 10.0;
		
		if ( days > 0 || weeks > 0) { // a day or more - round minutes to the hour
			if(minutes >= 30) {
				hours++;
				minutes = 0;
			}	else 
				minutes = 0;
		}
		else {
			minutes = Math.round( ((float)minutes) / 15 ) * 15;
			if (minutes >= 60) {
				hours++;
				minutes = 0;
			}
		}
		days = (int)(days + hours / hoursPerDay);
		hours = (int)(hours % hoursPerDay);
		
		weeks = (int)(weeks + days / daysPerWeek);
		days = (int)(days % daysPerWeek);
	}

	public boolean isZero() {
		return hours == 0 && minutes == 0 && days == 0 && weeks == 0;
	}
	
	@Override
	public String toString() {
		// Zero parts are omitted and the rest are joined with single spaces; an all-zero duration
		// renders as "0h".
		String durationString = "";

		if (weeks > 0) {
			durationString += weeks + "w";
		}

		if (days > 0) {
			if (durationString.length() > 0) {
				durationString += " ";
			}
			durationString += days + "d";
		}

		if (hours > 0) {
			if (durationString.length() > 0) {
				durationString += " ";
			}
			durationString += hours + "h";
		}

		if (minutes > 0) {
			if (durationString.length() > 0) {
				durationString += " ";
			}
			durationString += minutes + "m";
		}
		
		if (durationString.length() == 0)
			return "0h";

		return durationString;
	}

	public static String formatDuration(long durationInSeconds, boolean workingTime, boolean workingHours) {
		TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();
		// Outside working time a week counts all 7 days, so days carry into weeks only after 7.
		float daysPerWeek = workingTime ? config.getWeekDays(workingHours) : 7;
		WorkDuration duration = new WorkDuration(durationInSeconds, config.getTotalHours(workingHours), daysPerWeek);
		duration.normalize();
		return duration.toString();
	}
	
}
