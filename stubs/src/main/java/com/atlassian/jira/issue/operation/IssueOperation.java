// Stand-in for Jira's IssueOperation.
package com.atlassian.jira.issue.operation;

public interface IssueOperation {
}
