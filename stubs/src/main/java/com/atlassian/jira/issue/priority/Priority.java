// Stand-in for Jira's Priority.
package com.atlassian.jira.issue.priority;

public interface Priority {
	String getId();

	String getName();

	String getNameTranslation();

	String getIconUrl();
}
