/*
 * Dispatches a calendar action string to one calendar-manager operation and then writes a JSON
 * description of a calendar to the given writer. Every branch ends with buildCalendarResponse,
 * which adds the calendar's parents and the whole calendar tree. An action matching none of the
 * five constants writes nothing.
 */
package com.obvelin.jira.plugins.service.handler;

import com.obvelin.jira.calendar.CalendarManager;
import com.obvelin.jira.util.StringUtil;
import com.obvelin.jira.plugins.CalendarJson;

import java.io.PrintWriter;

import net.sf.json.JSONObject;

public class CalendarActionHandler {

	private static final String ADD_CALENDAR_ACTION = "ADD_CALENDAR";
	private static final String UPDATE_CALENDAR_ACTION = "UPDATE_CALENDAR";
	private static final String DELETE_CALENDAR_ACTION = "DEL_CALENDAR";
	private static final String EDIT_CHANGE_CALENDAR_ACTION = "EDIT_CHANGE_CALENDAR";
	private static final String SET_DEFAULT_ACTION = "SET_DEFAULT";

	public static void handleCalendarAction(PrintWriter writer, String action,
			String calendarId, String parentId, String calendarJSONStr) {
		if (action.equals(ADD_CALENDAR_ACTION)) {
			CalendarManager.create(calendarId, parentId);
			writer.print(buildCalendarResponse(calendarId));
		} else if (action.equals(UPDATE_CALENDAR_ACTION)) {
			// This branch takes the calendar id from the JSON payload, not the calendarId
			// argument, so the response describes the calendar named in the body.
			JSONObject calendarJSONObj = (JSONObject) StringUtil
					.fromJson(calendarJSONStr);
			String _calendarId = calendarJSONObj.getString("id");
			CalendarJson.update(calendarJSONObj);
			writer.print(buildCalendarResponse(_calendarId));
		} else if (action.equals(DELETE_CALENDAR_ACTION)) {
			CalendarManager.delete(calendarId);
			// The response describes whatever calendar getDefaultId returns once the delete has
			// run, not the deleted calendar.
			writer.print(buildCalendarResponse(CalendarManager.getDefaultId()));
		} else if (action.equals(EDIT_CHANGE_CALENDAR_ACTION)) {
			// Makes no change and only returns the current state of the chosen calendar.
			writer.print(buildCalendarResponse(calendarId));
		} else if (action.equals(SET_DEFAULT_ACTION)) {
			CalendarManager.setDefault(calendarId);
			writer.print(buildCalendarResponse(calendarId));
		}
	}

	/**
	 * Starts from the calendar's own JSON and then adds the 'parents' and 'calendarTree' entries,
	 * storing the tree as its string form.
	 */
	private static String buildCalendarResponse(String calendarId) {
		JSONObject response = CalendarJson.toJson(CalendarManager
				.getCalendar(calendarId));
		response.put("parents", StringUtil.toJson(CalendarManager
				.getParents(calendarId), false));
		response.put("calendarTree", StringUtil.treeToJson().toString());
		return response.toString();
	}

}
