// Stand-in for Jira's WorklogAdjustmentAmountInputParameters.
package com.atlassian.jira.bc.issue.worklog;

public interface WorklogAdjustmentAmountInputParameters extends WorklogInputParameters {
}
