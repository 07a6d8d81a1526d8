// Stand-in for Jira's LicenseDetails: the licence of the Jira instance itself.
package com.atlassian.jira.license;

public interface LicenseDetails {
	String getLicenseString();

	String getOrganisation();

	String getDescription();

	int getMaximumNumberOfUsers();

	String getSupportEntitlementNumber();

	boolean isUnlimitedNumberOfUsers();

	boolean isExpired();

	boolean isEvaluation();

	boolean isStarter();

	boolean isCommercial();

	boolean isCommunity();

	boolean isDeveloper();

	boolean isDemonstration();

	boolean isNonProfit();

	boolean isOpenSource();

	boolean isPersonalLicense();
}
