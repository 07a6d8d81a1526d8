package com.obvelin.jira;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resolves message keys against one bundle, which is loaded once when the class is first used.
 */
public class Messages {
	private final static String bundleName = "com.obvelin.jira.app";
	private static final ResourceBundle bundle = ResourceBundle
			.getBundle(bundleName);

	private Messages() {
	}

	/**
	 * Lookup the message with the given ID in this catalog
	 */
	public static String translate(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key is returned marked rather than thrown, e.g. "title" gives "!title!".
			return '!' + key + '!';
		}
	}

}
