package com.obvelin.jira.license;

import java.util.Date;

public interface License
{
	public static final String	SEPARATOR		= ";";
	public static final int		UNLIMITED		= -1;
	public static final String	DATE_PATTERN	= "yyyy-MM-dd";

	/**
	 * Checks the license for the current user.
	 */
	boolean isValidNow();

	/**
	 * Checks the license for the given user.
	 * 
	 * @param user the user key
	 */
	boolean isValidFor(String user);

	/**
	 * @return days remaining before it gets expired.
	 */
	int getDaysRemaining();

	/**
	 * Checks the server id and the compatibility with the JIRA license.
	 */
	boolean isFullyValid();

	/**
	 * @return true if the license type fits the JIRA license, false otherwise.
	 */
	boolean isCompatibleWithJira();

	/**
	 * Check for the server ID.
	 * 
	 * @return true if the server id matches with the system server id, false otherwise.
	 */
	boolean isServerIdMatching();

	/**
	 * Check whether the license is expired.
	 * 
	 * @return true if the license is expired, false otherwise.
	 */
	boolean isExpired();

	/**
	 * @return the purchase date.
	 */
	String getPurchaseDate();

	/**
	 * @return true if the license is an evaluation version, false otherwise.
	 */
	boolean isEvaluation();

	/**
	 * @return true if the license is not an evaluation version, false otherwise.
	 */
	boolean isNotEvaluation();

	/**
	 * @return the list of floating user names, concatenated by <code>SEPARATOR</code>
	 */
	String getUserList();

	/**
	 * @param userName
	 * @return true if the user is allowed by this license
	 */
	boolean isUserAllowed(String userName);

	/**
	 * @return the expiry date for maintenance of the license.
	 */
	String getMaintenanceExpiry();

	/**
	 * @return the expiry date for maintenance of the license.
	 */
	Date getMaintenanceExpiryDate();

	/**
	 * @return the organization's name.
	 */
	String getOrganization();

	/**
	 * @return true if this is an unlimited floating license.
	 */
	boolean isUnlimitedUsers();

	/**
	 * @return the number of users.
	 */
	int getMaxUsers();

	/**
	 * @return server id.
	 */
	String getServerId();

	/**
	 * @return the expiry date.
	 */
	String getExpiryDateText();

	/**
	 * @return the licenseType.
	 */
	String getLicenseType();

	/**
	 * @return the total user count.
	 */
	int getTotalUserCount();

	/**
	 * @return true if seats are available for a non-evaluation license.
	 */
	boolean hasAvailableSeats();

	/**
	 * @return true if this is a floating license, false otherwise.
	 */
	boolean isFloatingLicense();

	/**
	 * @return the validity of the license as JSON
	 */
	String toJson();

	/**
	 * @return the list of floating user names
	 */
	String[] getUserNames();

	/**
	 * @return true if an upgrade is allowed
	 */
	boolean isUpgradeAllowed();
}
