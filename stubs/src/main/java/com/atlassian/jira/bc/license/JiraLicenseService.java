// Stand-in for Jira's JiraLicenseService.
package com.atlassian.jira.bc.license;

import com.atlassian.jira.license.LicenseDetails;

public interface JiraLicenseService {
	LicenseDetails getLicense();

	String getServerId();
}
