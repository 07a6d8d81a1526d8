// Stand-in for UPM's PluginLicenseCheckEvent.
package com.atlassian.upm.api.license.event;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class PluginLicenseCheckEvent {
	private final Option<PluginLicense> license;

	public PluginLicenseCheckEvent(Option<PluginLicense> license) {
		this.license = license;
	}

	public Option<PluginLicense> getLicense() {
		return license;
	}
}
