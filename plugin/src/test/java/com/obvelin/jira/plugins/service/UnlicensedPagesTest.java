/*
 * Shows that without a licence the general settings servlet takes a request full of new values
 * while the settings page still reports defaults, and that the about page and the licence dump
 * report no licence.
 */
package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvelin.jira.actions.GanttAboutAction;
import com.obvelin.jira.actions.GeneralAction;
import com.obvelin.jira.plugins.MainMenuCondition;
import com.obvelin.jira.plugins.MenuConditionsTest;

import org.junit.Test;

import stubs.jira.Store;

/** The pages without a licence, the state every run of the plugin is in. */
public class UnlicensedPagesTest {

	@Test
	public void withoutALicenceTheGeneralPageShowsTheDefaultsAndNoUserIsLeftOut() throws Exception {
		ServletCall.logInAda("{users:[" + ServletCall.ADA + ",{name:'carl',displayName:'Carl'}],projects:[{key:'DEMO',name:'Demo',lead:'ada'}]}");
		// Sends a value for every setting; the page below reports defaults for all of them except
		// the refresh interval, which reads 10m.
		new ServletCall("autoRefresh", "true", "interval", "10m", "dateFormat", "dd.MM.yyyy", "allUsers", "false",
				"specifyUsers", "ada", "scopeAssignable", "true", "allProjects", "false", "enableProjects", "1",
				"customField", "on", "startDate", "Start", "subLink", "Parent", "directLink", "false").get(new GeneralServlet());
		GeneralAction page = new GeneralAction();
		assertEquals("10m", page.getRefreshInterval());
		assertEquals(false, page.isAutoRefresh());
		assertEquals("auto", page.getDateFormat());
		assertEquals(false, page.isScopeAssignable());
		assertEquals(true, page.enableAllUsers());
		assertEquals("disabled", page.projectOptionState());
		assertEquals("", page.getCustomStartField());
		assertEquals("", page.getCustomSubLink());
		assertEquals(true, page.useCustomChildDirectLink());
		assertEquals("disabled", page.getJiraSubTasksState());
		// carl, who is left out of specifyUsers, still passes the main menu condition.
		assertEquals("Y", MenuConditionsTest.outcomes(new MainMenuCondition(), null, Store.get().user("carl")));
	}

	@Test
	public void theAboutPageAndTheLicenceDumpShowNoLicence() {
		// The server id and the commercial Jira licence feed the about page's contact link.
		ServletCall.logInAda("{serverId:'BX4Q-TEST',jiraLicense:{commercial:true},users:[" + ServletCall.ADA + "]}");
		GanttAboutAction about = new GanttAboutAction();
		assertEquals("success", new ServletCall().run(about));
		// The link ends with URL-encoded lines: the server id, the installed plugin's version
		// 1.0.0 and the Jira licence type.
		assertTrue(about.getContactURL(), about.getContactURL().endsWith("ID:BX4Q-TEST%0APlugin%20version:%201.0.0%0ALicense%20Type:%20COMMERCIAL%0A"));
		assertEquals(false, about.isLicense());
		// With no licence, the dump is an empty string.
		assertEquals("", new GanttResource().licenseDump());
	}
}
