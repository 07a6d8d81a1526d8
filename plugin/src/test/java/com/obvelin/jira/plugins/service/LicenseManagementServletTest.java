package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LicenseManagementServletTest {

	@Test
	public void savesTheLicensedUsersAndAnswersTheList() throws Exception {
		ServletCall.logInAda("{users:[" + ServletCall.ADA + "]}");
		assertEquals("ada, bob", new ServletCall("operation", "ADD", "users", "ada, bob").get(new LicenseManagementServlet()));
		assertEquals("ada, bob", new ServletCall("operation", "INIT").get(new LicenseManagementServlet()));
	}
}
