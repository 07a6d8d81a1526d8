package com.obvelin.jira.data;

import java.util.Collection;

/**
 * Read-only view of a Jira user, with its fields looked up by name as strings.
 */
public abstract interface Issue2 {

	public abstract String getKey();

	public abstract boolean isSubtask();

	public abstract String getSummary();

	public abstract String getEmailAddress();

	public abstract Object adapt(Class paramClass);

	/**
	 * Three accessors take the same field name. Pick the one whose result form the caller needs.
	 */
	public abstract String getField(String paramString);

	public abstract String getFieldValue(String paramString);

	public abstract String getFieldText(String paramString);

	public abstract boolean isResolved();

	public abstract boolean isAdmin();

	public abstract boolean hasField(String paramString);

	/**
	 * The user's group names.
	 */
	public abstract Collection<String> getGroupNames();
}
