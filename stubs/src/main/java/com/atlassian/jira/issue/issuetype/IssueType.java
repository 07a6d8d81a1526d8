// Stand-in for Jira's IssueType.
package com.atlassian.jira.issue.issuetype;

public interface IssueType {
	String getId();

	String getName();

	String getNameTranslation();

	String getIconUrl();

	boolean isSubTask();
}
