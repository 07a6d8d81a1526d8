// Stand-in for Jira's WorklogInputParameters.
package com.atlassian.jira.bc.issue.worklog;

public interface WorklogInputParameters {
}
