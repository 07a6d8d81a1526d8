/*
 * Checks that UPM licence events published to the plugin's listener switch the forced flag in the
 * config and set or clear the current licence.
 */
package com.obvelin.jira.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;
import com.obvelin.jira.core.LicenseUtil;

import org.junit.Test;

import stubs.jira.Store;

public class LicenseCheckerTest {

	@Test
	public void upmLicenceEventsReachThePluginsLicence() {
		Store.reset();
		// The listener must be registered before publishing, or the event would reach no one.
		TestLicence.listen();
		TestLicence.publish(new PluginLicenseChangeEvent(TestLicence.valid()));
		assertEquals(true, ServiceRegistry.getInstance().getConfig().isForced());
		assertEquals(true, LicenseUtil.getCurrentLicense().isFullyValid());
		// Removal reverses both effects: forced becomes false and no licence remains.
		TestLicence.publish(new PluginLicenseRemovedEvent());
		assertEquals(false, ServiceRegistry.getInstance().getConfig().isForced());
		assertNull(LicenseUtil.getCurrentLicense());
	}
}
