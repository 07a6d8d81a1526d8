/*
 * Dispatches calendar operations named by a string to ProjectCalendar2 and answers each with the
 * JSON of the affected calendar. Every handled operation ends by printing buildCalendarJson
 * output, and an unrecognized operation prints nothing.
 */
package com.obvelin.jira.plugins.service.gantt;

import com.obvelin.jira.calendar.ProjectCalendar2;
import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.plugins.CalendarJsonUtil;

import java.io.PrintWriter;
import java.util.Map;

import net.sf.json.JSONObject;

public class CalendarOperationHandler {
	private static final String ADD_CALENDAR_OPERATION = "ADD_CALENDAR";
	
	private static final String UPDATE_CALENDAR_OPERATION = "UPDATE_CALENDAR";
	
	private static final String DEL_CALENDAR_OPERATION = "DEL_CALENDAR";
	
	private static final String EDIT_CHANGE_CALENDAR_OPERATION = "EDIT_CHANGE_CALENDAR";
	
	private static final String SET_DEFAULT_OPERATION = "SET_DEFAULT";
	
	public static void handleOperation (PrintWriter pw, String operation, String calendarId, String name, String newCalendar) {
		if (operation.equals(ADD_CALENDAR_OPERATION)) {
			ProjectCalendar2.saveCalendar(calendarId, name);
			pw.print(buildCalendarJson(calendarId));
		} else if (operation.equals(UPDATE_CALENDAR_OPERATION)) {
			// The new calendar arrives as JSON text, and its id field selects the calendar
			// reported back.
			JSONObject jsonObject = (JSONObject) GanttJson.parseJson(newCalendar);
			String id = jsonObject.getString("id");
			CalendarJsonUtil.calendarToString(jsonObject);
			pw.print(buildCalendarJson(id));
		} else if (operation.equals(DEL_CALENDAR_OPERATION)) {
			ProjectCalendar2.removeCalendar(calendarId);
			// After removal, the response describes the current calendar rather than the deleted
			// one.
			pw.print(buildCalendarJson(ProjectCalendar2.getCurrentId()));
		} else if (operation.equals(EDIT_CHANGE_CALENDAR_OPERATION)) {
			// Changes no state and only returns the named calendar's JSON.
			pw.print(buildCalendarJson(calendarId));
		} else if (operation.equals(SET_DEFAULT_OPERATION)) {
			ProjectCalendar2.setCurrentId(calendarId);
			pw.print(buildCalendarJson(calendarId));
		}
	}
	
	/**
	 * Combines the calendar's own JSON with a parents option list built from the other calendars
	 * and the calendar group tree. Both are stored as strings inside the object.
	 */
	private static String buildCalendarJson (String calendarId) {
		JSONObject json = CalendarJsonUtil.toJsonObject(ProjectCalendar2.getCalendar(calendarId));
			
		Map otherCalendars = ProjectCalendar2.getOtherCalendars(calendarId);
		
		json.put("parents", GanttJson.mapToOptionsJson(otherCalendars, false));
		json.put("calendarTree", GanttJson.buildGroupTree().toString());
		
		return json.toString();
	}
}
