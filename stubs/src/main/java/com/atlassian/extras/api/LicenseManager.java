// Stand-in for Atlassian extras' LicenseManager.
package com.atlassian.extras.api;

public interface LicenseManager {
	AtlassianLicense getLicense(String licenseString);
}
