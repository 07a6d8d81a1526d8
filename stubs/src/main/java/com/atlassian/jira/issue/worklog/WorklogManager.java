// Stand-in for Jira's WorklogManager.
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public interface WorklogManager {
	List<Worklog> getByIssue(Issue issue);
}
