// Stand-in for Jira's SubTaskManager.
package com.atlassian.jira.config;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;

public interface SubTaskManager {
	void createSubTaskIssueLink(Issue parentIssue, Issue subTaskIssue, User remoteUser);

	boolean isSubTasksEnabled();
}
