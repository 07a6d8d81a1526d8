// Stand-in for UPM's PluginLicense.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

public interface PluginLicense {
	String getPluginKey();

	boolean isValid();

	Option<LicenseError> getError();

	LicenseType getLicenseType();

	Option<DateTime> getExpiryDate();

	Option<DateTime> getMaintenanceExpiryDate();

	Option<Integer> getMaximumNumberOfUsers();

	Organization getOrganization();

	DateTime getPurchaseDate();

	String getServerId();

	boolean isEvaluation();

	boolean isUnlimitedNumberOfUsers();
}
