// Stand-in for Jira's IssueOperations.
package com.atlassian.jira.issue.operation;

public interface IssueOperations {
	IssueOperation EDIT_ISSUE_OPERATION = new IssueOperation() {
	};

	IssueOperation VIEW_ISSUE_OPERATION = new IssueOperation() {
	};
}
