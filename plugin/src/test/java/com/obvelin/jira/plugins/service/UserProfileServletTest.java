/*
 * Checks that a GET to UserProfileServlet with cacheEnabled=false turns the cacheEnabled value in
 * ada's profile panel context from true to false.
 */
package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.ApplicationProperties;

import org.junit.Test;

import stubs.jira.Store;

public class UserProfileServletTest {

	@Test
	public void savesTheCacheModeThatTheProfilePanelShows() throws Exception {
		ServletCall.logInAda("{users:[" + ServletCall.ADA + "]}");
		GanttUserProfileContextProvider panel = new GanttUserProfileContextProvider(
				ComponentAccessor.getComponent(ApplicationProperties.class));
		// True before anything is saved, so the change below is visible.
		assertEquals(true, panel.getContextMap(Store.get().user("ada"), null).get("cacheEnabled"));
		new ServletCall("cacheEnabled", "false").get(new UserProfileServlet());
		assertEquals(false, panel.getContextMap(Store.get().user("ada"), null).get("cacheEnabled"));
	}
}
