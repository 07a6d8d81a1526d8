package com.obvelin.jira.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvelin.jira.core.LicenseUtil;

import org.junit.Test;

import stubs.jira.Store;
import stubs.jira.Upm;

public class LicenseCheckerTest {

	@Test
	public void upmLicenceEventsReachThePluginsLicence() {
		Store.reset();
		Upm upm = TestLicence.listen();
		upm.setLicenseForTests(TestLicence.valid());
		assertEquals(true, ServiceRegistry.getInstance().getConfig().isForced());
		assertEquals(true, LicenseUtil.getCurrentLicense().isFullyValid());
		upm.setLicenseForTests(null);
		assertEquals(false, ServiceRegistry.getInstance().getConfig().isForced());
		assertNull(LicenseUtil.getCurrentLicense());
	}
}
