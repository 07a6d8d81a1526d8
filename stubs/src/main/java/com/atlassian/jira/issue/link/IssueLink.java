// Stand-in for Jira's IssueLink.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;

public interface IssueLink {
	Long getSourceId();

	Long getDestinationId();

	Issue getSourceObject();

	Issue getDestinationObject();

	IssueLinkType getIssueLinkType();
}
