package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.obvelin.jira.actions.CalendarConfigAction;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.plugins.CalendarJsonUtil;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TestLicence;
import com.obvelin.jira.plugins.TimeTrackingSettings;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

import stubs.jira.Store;

public class CalendarJobsTest {

	@Before
	public void seed() {
		ServletCall.logInAda("{users:[" + ServletCall.ADA
				+ ",{name:'anna',displayName:'Anna',email:'anna@example.com'}"
				+ ",{name:'bob',displayName:'Bob',email:'bob@example.com'}]}");
		TestLicence.grant();
	}

	private static long day(int dayOfMarch) {
		return new GregorianCalendar(2024, Calendar.MARCH, dayOfMarch).getTimeInMillis();
	}

	private static Timestamp at(int dayOfMarch, int hour) {
		return new Timestamp(day(dayOfMarch) + hour * 3600000L);
	}

	private static JSONObject calendar(String... namesAndValues) throws Exception {
		return JSONObject.fromObject(new ServletCall(namesAndValues).get(new CalendarServlet()));
	}

	private static JSONObject update(String id, String parent, String dailyInherit, String weekendInherit,
			String weekends, String daily, String holidays) throws Exception {
		return calendar("operation", "UPDATE_CALENDAR", "updateJson", "{id:'" + id + "',name:'" + id
				+ "',parentId:'" + parent + "',use_GH:'false',dailyInherit:'" + dailyInherit + "',weekendInherit:'"
				+ weekendInherit + "',weekends:'" + weekends + "',dailyScheduleString:'" + daily
				+ "',workingDays:'[]',nonWorkingDays:'" + holidays + "',nonWorkingColor:'F4F4F4;100'}");
	}

	/** The calendar as it is stored. */
	private static JSONObject stored(String id) {
		for (JSONObject calendar : CalendarJsonUtil.getCalendars(ServiceRegistry.getInstance().getConfig())) {
			if (id.equals(calendar.getString("id"))) {
				return calendar;
			}
		}
		return null;
	}

	/** Working seconds the charts count for the user from Friday 15 09:00 to Monday 18 13:00. */
	private static long workingTimeOf(String user) {
		return ServiceRegistry.getInstance().getIssueAdapter(user).countWorkingTime(at(15, 9), at(18, 13), false);
	}

	@Test
	public void calendarsInheritFromTheirParentChainAndOneIsTheDefault() throws Exception {
		for (String id : new String[] { "region", "office", "team" }) {
			calendar("operation", "ADD_CALENDAR", "calendarId", id, "calendarName", id);
		}
		update("region", "", "false", "false", "[5,6]", "7:00-11:00", "[" + day(11) + "]");
		update("office", "region", "false", "true", "[0]", "9:00-17:00", "[]");
		update("team", "office", "true", "false", "[0]", "10:00-12:00", "[" + day(12) + "]");
		// Inherited weekends are stored as a list, as the others are.
		assertEquals("[6,0]", stored("office").getString("weekends"));

		// The team takes the daily schedule of its parent (not of the region), keeps its own
		// weekends and has the holidays of the whole chain.
		JSONObject team = calendar("operation", "EDIT_CHANGE_CALENDAR", "calendarId", "team");
		assertEquals("9:00-17:00", team.getString("dailyScheduleString"));
		assertEquals("[0]", team.getString("weekends"));
		assertEquals("[" + day(11) + "," + day(12) + "]", team.getString("nonWorkingDays"));
		assertEquals("[5,6]", calendar("operation", "EDIT_CHANGE_CALENDAR", "calendarId", "office").getString("weekends"));

		calendar("operation", "SET_DEFAULT", "calendarId", "office");
		CalendarConfigAction page = new CalendarConfigAction();
		assertEquals("office", page.getCurrentWorkingCalendarId());
		assertTrue(page.getParentNames().contains("\"id\":\"region\""));
		assertFalse(page.getParentNames().contains("\"id\":\"team\""));

		// The region goes and the office stops inheriting from it; an unknown id removes nothing.
		JSONObject office = calendar("operation", "DEL_CALENDAR", "calendarId", "region");
		assertEquals("office", office.getString("id"));
		assertEquals("[6,0]", office.getString("weekends"));
		assertEquals("[]", office.getString("nonWorkingDays"));
		String names = page.getWorkingCalendarNames();
		assertFalse(names.contains("region"));
		assertEquals("office", calendar("operation", "DEL_CALENDAR", "calendarId", "nowhere").getString("id"));
		assertEquals(names, page.getWorkingCalendarNames());

		// Deleting the default calendar makes "default" the default again.
		assertEquals("default", calendar("operation", "DEL_CALENDAR", "calendarId", "office").getString("id"));
		assertEquals("default", page.getCurrentWorkingCalendarId());
	}

	/**
	 * The agile add-on is installed and holds the holiday 2024-03-18; the default calendar takes it
	 * and leaves its weekends blank.
	 */
	@Test
	public void theAgileHolidaysFallOnTheirOwnDayAndTheDefaultWeekendHasTwoDays() throws Exception {
		ServletCall.logInAda("{users:[" + ServletCall.ADA + "],agile:{version:'6.7.12'}}");
		calendar("operation", "UPDATE_CALENDAR", "updateJson", "{id:'default',name:'default',parentId:'',use_GH:'true',"
				+ "dailyInherit:'false',weekendInherit:'false',weekends:'[]',dailyScheduleString:'8:00-12:00',"
				+ "workingDays:'[]',nonWorkingDays:'[]',nonWorkingColor:''}");
		JiraHelper2.getRecord("GreenHopper", 1L).setMapProperty("GH_CONFIGURATION",
				Collections.singletonMap("GH_NWDAYS", "2024-03-18"));
		TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();
		assertEquals(Arrays.asList(new Date(day(18))), Arrays.asList(config.getCalendarSettings().getSecondaryDates()));
		assertEquals(5, config.getWeekDays(false));
	}

	@Test
	public void aScheduleGivenToAUserOrMadeTheDefaultChangesTheWorkingTimeOfThatUser() throws Exception {
		// Without a schedule of their own users work 8:00-12:00 and 14:00-18:00 from Monday to Friday.
		assertEquals(11 * 3600, workingTimeOf("anna"));
		assertEquals("", new GanttResource().getCalendar("anna"));

		// The admin gives bob the office calendar: its weekends and hours fill what bob's leave blank.
		calendar("operation", "ADD_CALENDAR", "calendarId", "office", "calendarName", "Office");
		update("office", "", "false", "false", "[5,6]", "9:00-17:00", "[]");
		JSONObject bob = JSONObject.fromObject(new ServletCall("operation", "UPDATE_CALENDAR", "user", "bob", "calendarJson",
				"{parentId:'office',workingDays:'[]',nonWorkingDays:'[]',weekends:'',weekendInherit:'',dailyScheduleString:'',dailyInherit:''}")
				.get(new ContextServlet()));
		assertEquals("office", bob.getString("parentId"));
		assertEquals(bob.toString(), new ServletCall("operation", "CHANGE_USER", "user", "bob").get(new ContextServlet()));
		// Friday and Saturday off, Sunday 9:00-17:00, Monday 9:00-13:00.
		assertEquals(12 * 3600, workingTimeOf("bob"));

		// Made the default, the office calendar fills anna's own schedule, in which the Saturday
		// is a working day and the Monday a holiday.
		calendar("operation", "SET_DEFAULT", "calendarId", "office");
		ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(Store.get().user("anna"));
		new GanttResource().updatePersonalSchedule("[" + day(16) + "]", "[" + day(18) + "]", "", "", "");
		assertEquals(16 * 3600, workingTimeOf("anna"));
		assertEquals("9:00-17:00", JSONObject.fromObject(new GanttResource().getCalendar("anna"))
				.getJSONObject("anna").getString("dailyScheduleString"));
	}
}
