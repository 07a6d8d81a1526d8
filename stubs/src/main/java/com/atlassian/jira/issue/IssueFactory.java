// Stand-in for Jira's IssueFactory.
package com.atlassian.jira.issue;

import org.ofbiz.core.entity.GenericValue;

public interface IssueFactory {
	MutableIssue getIssue();

	MutableIssue getIssue(GenericValue issueGV);
}
