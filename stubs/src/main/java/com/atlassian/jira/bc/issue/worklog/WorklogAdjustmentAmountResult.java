// Stand-in for Jira's WorklogAdjustmentAmountResult.
package com.atlassian.jira.bc.issue.worklog;

public interface WorklogAdjustmentAmountResult extends WorklogResult {
}
