// Stand-in for Jira's WorklogNewEstimateResult.
package com.atlassian.jira.bc.issue.worklog;

public interface WorklogNewEstimateResult extends WorklogResult {
}
