/*
 * Checks that ADD_CALENDAR on the calendar servlet answers the new calendar's id and name with the
 * other calendars listed as possible parents, after a licence has been granted.
 */
package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;

import com.obvelin.jira.calendar.ProjectCalendar2;
import com.obvelin.jira.plugins.TestLicence;

import net.sf.json.JSONObject;

import org.junit.Test;

public class CalendarServletTest {

	@Test
	public void addsACalendarAndAnswersItWithTheOtherCalendars() throws Exception {
		ServletCall.logInAda("{users:[" + ServletCall.ADA + "]}");
		TestLicence.grant();
		JSONObject answer = JSONObject.fromObject(new ServletCall("operation", "ADD_CALENDAR", "calendarId", "night",
				"calendarName", "Night shift").get(new CalendarServlet()));
		assertEquals("night", answer.getString("id"));
		assertEquals("Night shift", answer.getString("name"));
		// The calendar stored under the id "night" reports the display name through getTaskId.
		assertEquals("Night shift", ProjectCalendar2.getCalendar("night").getTaskId());
		// The answer's parents include the default calendar, so the new calendar can inherit from
		// it.
		assertEquals(true, answer.getString("parents").contains("default"));
	}
}
