/*
 * Posts settings to the administration servlets through ServletCall and checks that they take
 * effect: through GeneralAction's page getters, a chart load, and the menu conditions for each
 * user and project. Each test grants the licence with TestLicence.grant() before posting. The last
 * test logs in a user who is not an administrator and checks that the general, context-share and
 * calendar servlets answer an empty string and change nothing.
 */
package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.obvelin.jira.actions.GeneralAction;
import com.obvelin.jira.calendar.ProjectCalendar2;
import com.obvelin.jira.plugins.MainMenuCondition;
import com.obvelin.jira.plugins.MenuConditionsTest;
import com.obvelin.jira.plugins.MenuItemCondition;
import com.obvelin.jira.plugins.ProjectTimePlanItemCondition;
import com.obvelin.jira.plugins.TestLicence;

import java.sql.Timestamp;

import org.junit.Test;

import stubs.jira.Store;

public class GeneralServletTest {

	/** The start field chosen dates the charts' tasks at once. */
	@Test
	public void savesTheSettingsThatTheGeneralPageShows() throws Exception {
		RestSeed.seed();
		TestLicence.grant();
		// DEMO-4 gets a Start Date value before the custom start field is chosen, so the later
		// chart shows that value as its StartDate.
		ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName("Start Date")
				.createValue(RestSeed.issue("DEMO-4"), new Timestamp(RestSeed.march(11, 0)));
		// The chart is loaded once before the settings change, so the assertion after the post
		// shows the new start field is used even after an earlier load.
		Charts.load("p-pj", "DEMO", "", true);
		// Parameters come as name/value pairs. "checked" and "TRUE" read back as true, and the
		// endDate value "null" reads back as an empty custom end field.
		new ServletCall("autoRefresh", "true", "interval", "10m", "dateFormat", "dd.MM.yyyy", "scopeAssignable",
				"checked", "customField", "on", "startDate", "Start Date", "endDate", "null", "subLink", "Parent",
				"directLink", "TRUE").get(new GeneralServlet());
		assertEquals(RestSeed.march(11, 0), Charts.task(Charts.load("p-pj", "DEMO", "", false), "DEMO-4").getLong("StartDate"));
		GeneralAction page = new GeneralAction();
		assertEquals("10m", page.getRefreshInterval());
		assertEquals("dd.MM.yyyy", page.getDateFormat());
		assertEquals(true, page.isScopeAssignable());
		assertEquals("Start Date", page.getCustomStartField());
		assertEquals("", page.getCustomEndField());
		assertEquals("Parent", page.getCustomSubLink());
		assertEquals(true, page.useCustomChildDirectLink());
	}

	@Test
	public void usersAndProjectsLeftOutByTheSettingsSeeNoChartItems() throws Exception {
		// Seeds Ada, Bob, Carl and the DEMO and OPS projects from JSON and logs Ada in.
		ServletCall.logInAda("{users:[" + ServletCall.ADA + ",{name:'bob',displayName:'Bob'},{name:'carl',displayName:'Carl'}],"
				+ "projects:[{key:'DEMO',name:'Demo',lead:'ada'},{key:'OPS',name:'Ops',lead:'ada'}]}");
		TestLicence.grant();
		Project demo = ComponentAccessor.getProjectManager().getProjectObjByKey("DEMO");
		Project ops = ComponentAccessor.getProjectManager().getProjectObjByKey("OPS");
		User ada = Store.get().user("ada"), bob = Store.get().user("bob"), carl = Store.get().user("carl");
		// Turning off all users and all projects and naming only bob and OPS limits the chart
		// items to them.
		new ServletCall("allUsers", "false", "specifyUsers", "bob", "allProjects", "false", "enableProjects",
				"" + ops.getId()).get(new GeneralServlet());
		GeneralAction page = new GeneralAction();
		// The page gives these maps as JSON with backslash-escaped quotes.
		assertEquals("{\\\"bob\\\":\\\"Bob\\\"}", page.getEnableUsersData());
		assertEquals("{\\\"" + ops.getId() + "\\\":\\\"Ops\\\"}", page.getEnableProjectsData());
		// outcomes gives one Y or N per user, in the order ada, bob, carl: Ada still passes the
		// main menu check but fails the item conditions below.
		assertEquals("YYN", MenuConditionsTest.outcomes(new MainMenuCondition(), ops, ada, bob, carl));
		assertEquals("NYN", MenuConditionsTest.outcomes(new MenuItemCondition(), ops, ada, bob, carl));
		assertEquals("NYN", MenuConditionsTest.outcomes(new ProjectTimePlanItemCondition(), ops, ada, bob, carl));
		// DEMO is not among the enabled projects, so every user is refused.
		assertEquals("NNN", MenuConditionsTest.outcomes(new ProjectTimePlanItemCondition(), demo, ada, bob, carl));
	}

	/** The servlets of the administration pages change and show nothing to a user who is no administrator. */
	@Test
	public void theAdministrationServletsAnswerNothingToAUserWhoIsNoAdministrator() throws Exception {
		RestSeed.seed();
		TestLicence.grant();
		// The interval is read first so that the value can be compared after Bob's attempt.
		String interval = new GeneralAction().getRefreshInterval();
		ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(Store.get().user("bob"));
		// Each administration servlet answers an empty string for Bob.
		assertEquals("", new ServletCall("autoRefresh", "true", "interval", "1h").get(new GeneralServlet()));
		assertEquals("", new ServletCall("operation", "CHANGE_OWNER", "currentUser", "ada").get(new ContextShareServlet()));
		assertEquals("", new ServletCall("operation", "ADD_CALENDAR", "calendarId", "office", "calendarName", "Office")
				.get(new CalendarServlet()));
		// Ada is logged back in to read the stored settings and confirm they are unchanged.
		ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(Store.get().user("ada"));
		assertEquals(interval, new GeneralAction().getRefreshInterval());
		// The calendar that Bob tried to add was never created.
		assertNull(ProjectCalendar2.getCalendar("office"));
	}
}
