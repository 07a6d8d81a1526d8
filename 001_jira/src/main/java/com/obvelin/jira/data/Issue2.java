package com.obvelin.jira.data;

import java.util.Collection;

/**
 * Read-only issue view, with fields looked up by name as strings.
 */
public abstract interface Issue2 {

	public abstract String getKey();

	public abstract boolean isSubtask();

	public abstract String getSummary();

	public abstract String getIssueType();

	public abstract Object adapt(Class paramClass);

	/**
	 * Three accessors take the same field name. Pick the one whose result form the caller needs.
	 */
	public abstract String getField(String paramString);

	public abstract String getFieldValue(String paramString);

	public abstract String getFieldText(String paramString);

	public abstract boolean isResolved();

	public abstract boolean isClosed();

	public abstract boolean hasField(String paramString);

	/**
	 * Linked issues come back as key strings, not Issue2 objects.
	 */
	public abstract Collection<String> getLinkedKeys();
}
