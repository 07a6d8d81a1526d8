/*
 * Default schedule: Saturday and Sunday off, the default daily periods, hours per day from
 * JiraHelper2, and no extra working or non-working dates.
 */
package com.obvelin.jira.calendar;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.plugins.TimeTrackingSettings;

import java.util.Date;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class StandardSchedule extends WorkSchedule implements CalendarInfo {
	public StandardSchedule() {
		super("[6,0]", TimeTrackingSettings.DEFAULT_WORK_HOURS, JiraHelper2.getHoursPerDay(), new Date[0], new Date[0]);
	}

	public String toJson() {
		JSONObject json = new JSONObject();
		// Writes the same weekend string and periods the constructor passes, with empty date
		// arrays matching its empty Date arguments.
		String defaultWeekends = "[6,0]";// Saturday, Sunday
		JSONArray holidays = new JSONArray();
		JSONArray workingDates = new JSONArray();
		
		json.put("nonWorkingDays", holidays);
		json.put("weekends", defaultWeekends);
		json.put("workingDays", workingDates);
		json.put("dailySchedule", TimeTrackingSettings.DEFAULT_WORK_HOURS);
		return json.toString();
	}

	public boolean isDefault() {
		return true;
	}
}
