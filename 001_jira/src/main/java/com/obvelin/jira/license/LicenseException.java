package com.obvelin.jira.license;

/**
 * A licence that fails validation; the message is the localized text shown to the user.
 */
public class LicenseException extends Exception {
	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
