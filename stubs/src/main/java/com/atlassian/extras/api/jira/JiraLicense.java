// Stand-in for Atlassian extras' JiraLicense.
package com.atlassian.extras.api.jira;

import com.atlassian.extras.api.Contact;
import com.atlassian.extras.api.LicenseEdition;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.Organisation;
import com.atlassian.extras.api.Partner;
import com.atlassian.extras.api.Product;

import java.util.Collection;
import java.util.Date;

public interface JiraLicense {
	LicenseEdition getLicenseEdition();

	boolean isUnlimitedNumberOfUsers();

	boolean isMaintenanceExpired();

	boolean isExpired();

	boolean isEvaluation();

	String getSupportEntitlementNumber();

	String getServerId();

	Date getPurchaseDate();

	String getProperty(String key);

	Product getProduct();

	Partner getPartner();

	Organisation getOrganisation();

	int getNumberOfDaysBeforeMaintenanceExpiry();

	int getNumberOfDaysBeforeExpiry();

	int getMaximumNumberOfUsers();

	Date getMaintenanceExpiryDate();

	int getLicenseVersion();

	LicenseType getLicenseType();

	Date getExpiryDate();

	String getDescription();

	Date getCreationDate();

	Collection<Contact> getContacts();
}
