package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;

import com.obvelin.jira.actions.GeneralAction;
import com.obvelin.jira.plugins.TestLicence;

import org.junit.Test;

public class GeneralServletTest {

	@Test
	public void savesTheSettingsThatTheGeneralPageShows() throws Exception {
		ServletCall.logInAda("{users:[" + ServletCall.ADA + "]}");
		TestLicence.grant();
		new ServletCall("autoRefresh", "true", "interval", "10m", "dateFormat", "dd.MM.yyyy", "scopeAssignable",
				"checked", "customField", "on", "startDate", "Start", "endDate", "null", "subLink", "Parent",
				"directLink", "TRUE").get(new GeneralServlet());
		GeneralAction page = new GeneralAction();
		assertEquals("10m", page.getRefreshInterval());
		assertEquals("dd.MM.yyyy", page.getDateFormat());
		assertEquals(true, page.isScopeAssignable());
		assertEquals("Start", page.getCustomStartField());
		assertEquals("", page.getCustomEndField());
		assertEquals("Parent", page.getCustomSubLink());
		assertEquals(true, page.useCustomChildDirectLink());
	}
}
