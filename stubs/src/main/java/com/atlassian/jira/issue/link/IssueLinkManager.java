// Stand-in for Jira's IssueLinkManager.
package com.atlassian.jira.issue.link;

import com.atlassian.crowd.embedded.api.User;

import java.util.List;

public interface IssueLinkManager {
	void createIssueLink(Long sourceId, Long destinationId, Long issueLinkTypeId, Long sequence, User remoteUser);

	void removeIssueLink(IssueLink issueLink, User remoteUser);

	IssueLink getIssueLink(Long sourceId, Long destinationId, Long issueLinkTypeId);

	List<IssueLink> getInwardLinks(Long issueId);

	List<IssueLink> getOutwardLinks(Long issueId);
}
