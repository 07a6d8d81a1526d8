/*
 * Presents a crowd User as an Issue2, so users can pass through code written for that interface. A
 * null user stands for the unassigned case, in which the accessors return empty values or the
 * caller's unassignedName placeholder. The user key comes from ApplicationUsers and falls back to
 * the user name when that lookup throws. That key drives hashCode, field matching and group
 * lookup.
 */
package com.obvelin.jira.adapter;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUsers;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;

import java.util.Collection;

public class UserAdapter implements Issue2 {
	private WrapperFactory factory;

	private User user;

	public UserAdapter(User user, WrapperFactory factory) {
		this.user = user;
		this.factory = factory;
	}

	public boolean isSubtask() {
		return user == null;
	}

	public String getKey() {
		if (user == null) {
			return "";
		} else {
			// Any Throwable from the key lookup, errors included, falls back to the plain user
			// name.
			try {
				return ApplicationUsers.getKeyFor(this.user);
			} catch (Throwable e) {
				return this.user.getName();
			}
		}
	}

	public String getSummary() {
		if (user == null) {
			return "";
		} else {
			return user.getDisplayName();
		}
	}

	public String getEmailAddress() {
		if (user == null) {
			return "";
		} else {
			return user.getEmailAddress();
		}
	}

	public Object adapt(Class type) {
		return user;
	}

	/**
	 * Starts from the user name so a failed key lookup still yields a value, and returns
	 * unassignedName only if the key it settles on is null.
	 */
	public String getField(String unassignedName) {
		if (user == null) {
			return unassignedName;
		}
		String key = user.getName();
		try {
			key = ApplicationUsers.getKeyFor(this.user);
		} catch (Throwable e) {
		}
		if (key == null) {
			return unassignedName;
		} else {
			return key;
		}
	}

	/**
	 * A null fieldName matches only the unassigned adapter. Otherwise it matches either the
	 * resolved key or the plain user name, since the two can differ.
	 */
	public boolean hasField(String fieldName) {
		if (fieldName == null) {
			return user == null;
		}
		if (user == null) {
			return false;
		}
		return fieldName.equals(getField(""))
				|| fieldName.equals(user.getName());
	}

	@SuppressWarnings("unchecked")
	public Collection<String> getGroupNames() {
		// Looks up groups by key first and retries with the user name when a real user's key finds
		// no groups.
		Collection<String> groups = JiraHelper2.getGroupNamesForUser(getField(""));
		if (groups.isEmpty() && user != null) {
			groups = JiraHelper2.getGroupNamesForUser(user.getName());
		}
		return groups;
	}

	public String getFieldValue(String unassignedName) {
		if (user == null) {
			return unassignedName;
		}
		String value = user.getDisplayName();
		if (value == null) {
			return unassignedName;
		}
		return value;
	}

	public String getFieldText(String unassignedName) {
		if (user == null) {
			return unassignedName;
		}
		String value = user.getEmailAddress();
		if (value == null) {
			return unassignedName;
		}
		return value;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final UserAdapter other = (UserAdapter) obj;
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
			return false;
		return true;
	}

	public int hashCode() {
		return getField("").hashCode();
	}

	/**
	 * Return true if any of the current user's projects accepts this user as linked.
	 */
	public boolean isResolved() {
		// An adapter with no wrapped user never counts as resolved.
		if (isSubtask()) {
			return false;
		}
		for (Project2 project : JiraHelper2.getCurrentUserProjects()) {
			if (project.canAssign(this)) {
				return true;
			}
		}
		return false;
	}

	public boolean isAdmin() {
		try {
			// Checks permission 0 for the wrapped user; any exception is printed and treated as
			// not admin.
			return factory.permissionManager.hasPermission(
					0, user);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
