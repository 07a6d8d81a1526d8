/*
 * Drives the licence management servlet through ServletCall requests, then reads the admin page
 * action that displays the outcome.
 */
package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvelin.jira.actions.LicenseManagementAction;
import com.obvelin.jira.core.LicenseUtil;
import com.obvelin.jira.plugins.ServiceRegistry;

import org.junit.Test;

public class LicenseManagementServletTest {

	@Test
	public void savesTheLicensedUsersAndAnswersTheList() throws Exception {
		ServletCall.logInAda("{users:[" + ServletCall.ADA + "]}");
		// ADD saves the user list and answers it; INIT then answers the same list, which shows it
		// was stored.
		assertEquals("ada, bob", new ServletCall("operation", "ADD", "users", "ada, bob").get(new LicenseManagementServlet()));
		assertEquals("ada, bob", new ServletCall("operation", "INIT").get(new LicenseManagementServlet()));
	}

	@Test
	public void refusesATextThatIsNoLicenceAndThePageShowsWhy() throws Exception {
		ServletCall.logInAda("{users:[" + ServletCall.ADA + "]}");
		// A LICENSE_UPDATE whose text is not a valid key redirects to the admin page with the
		// message URL-encoded in result, and nothing is stored.
		ServletCall upload = new ServletCall("operation", "LICENSE_UPDATE", "newLicense", "bm90IGEgbGljZW5jZQ==");
		upload.get(new LicenseManagementServlet());
		assertEquals("/secure/admin/JGCPShowManagement.jspa?result=The+licence+key+is+not+valid.", upload.redirect);
		assertNull(ServiceRegistry.getInstance().getHelper().getStoredData());
		new ServletCall("activated", "true").get(new LicenseManagementServlet());
		LicenseManagementAction page = new LicenseManagementAction();
		assertEquals("success", new ServletCall("result", "The licence key is not valid.").run(page));
		assertEquals("The licence key is not valid.", page.getResult());
		assertEquals(true, page.isActivated());
		assertEquals("", page.getLicenseType());
		assertEquals(1, page.getNumberOfUsers());
		assertNull(LicenseUtil.getCurrentLicense());
		// A result that is not valid percent-encoding is shown as given instead of failing.
		new ServletCall("result", "100%ZZ").run(page);
		assertEquals("100%ZZ", page.getResult());
	}
}
