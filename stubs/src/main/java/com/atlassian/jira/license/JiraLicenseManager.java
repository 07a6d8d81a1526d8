// Stand-in for Jira's JiraLicenseManager.
package com.atlassian.jira.license;

public interface JiraLicenseManager {
	LicenseDetails getLicense();

	String getServerId();
}
