// Stand-in for UPM's PluginLicenseEventRegistry.
package com.atlassian.upm.api.license;

public interface PluginLicenseEventRegistry {
	void register(Object listener);
}
