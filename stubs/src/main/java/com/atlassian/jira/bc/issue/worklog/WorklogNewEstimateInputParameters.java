// Stand-in for Jira's WorklogNewEstimateInputParameters.
package com.atlassian.jira.bc.issue.worklog;

public interface WorklogNewEstimateInputParameters extends WorklogInputParameters {
}
