/*
 * Keeps the plugin's license state current. The constructor records the plugin key and registers
 * this object with the license event registry. Every check, change or removal event is then routed
 * to updateLicense, which hands the license to the helper's refreshPluginLicense together with the
 * plugin controller and key.
 */
package com.obvelin.jira.plugins;

import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.PluginController;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;
import com.atlassian.upm.api.license.event.PluginLicenseCheckEvent;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;
import com.atlassian.upm.api.util.Option;
import com.obvelin.jira.RuntimeMarker;

/**
 * Listens for license checking events and updates the Gantt Chart license info
 * cache.
 */

@RuntimeMarker
public class LicenseChecker {
	private final PluginController pluginController;
	private final String pluginKey;

	public LicenseChecker(PluginController pluginController, PluginLicenseManager pluginLicenseManager, PluginLicenseEventRegistry pluginLicenseEventRegistry) {
		this.pluginController = pluginController;
		pluginKey = pluginLicenseManager.getPluginKey();
		// Both fields are assigned before registering, so an event delivered right after
		// registration already finds them set.
		pluginLicenseEventRegistry.register(this);
	}

	@EventListener
	public void handleEvent(final PluginLicenseCheckEvent event) {
		updateLicense(event.getLicense());
	}

	@EventListener
	public void handleEvent(final PluginLicenseChangeEvent event) {
		// A change event always carries a license, so it is wrapped as a present Option.
		updateLicense(Option.some(event.getLicense()));
	}

	@EventListener
	public void handleEvent(final PluginLicenseRemovedEvent event) {
		// Removal passes an empty Option, so the helper receives no license.
		updateLicense(Option.none(PluginLicense.class));
	}

	private final void updateLicense(final Option<PluginLicense> pluginLicense) {
		ServiceRegistry.getInstance().getHelper().refreshPluginLicense(pluginLicense, pluginController, pluginKey);
	}

}
