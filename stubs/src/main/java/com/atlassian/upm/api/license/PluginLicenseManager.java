// Stand-in for UPM's PluginLicenseManager.
package com.atlassian.upm.api.license;

public interface PluginLicenseManager {
	String getPluginKey();
}
