// Stand-in for Atlassian extras' LicenseType.
package com.atlassian.extras.api;

public enum LicenseType {
	ACADEMIC, COMMERCIAL, COMMUNITY, DEMONSTRATION, DEVELOPER, NON_PROFIT, OPEN_SOURCE, PERSONAL, STARTER
}
