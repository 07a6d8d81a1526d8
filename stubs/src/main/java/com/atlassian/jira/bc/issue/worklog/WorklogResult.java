// Stand-in for Jira's WorklogResult.
package com.atlassian.jira.bc.issue.worklog;

public interface WorklogResult {
}
