// Stand-in for Jira's Worklog.
package com.atlassian.jira.issue.worklog;

import java.util.Date;

public interface Worklog {
	Date getStartDate();

	Long getTimeSpent();
}
