// Stand-in for Jira's ApplicationUsers: conversions between directory users and application users.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

import stubs.jira.Store;

public final class ApplicationUsers {
	private ApplicationUsers() {
	}

	/**
	 * Fetched from Store by name; Jira wraps this user.
	 */
	public static ApplicationUser from(User user) {
		return user == null ? null : Store.get().user(user.getName());
	}

	public static User toDirectoryUser(ApplicationUser user) {
		return user == null ? null : user.getDirectoryUser();
	}

	public static String getKeyFor(User user) {
		return user == null ? null : Store.get().user(user.getName()).getKey();
	}
}
