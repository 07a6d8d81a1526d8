// Stand-in for Jira's IssueEventManager.
package com.atlassian.jira.event.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;

import org.ofbiz.core.entity.GenericValue;

public interface IssueEventManager {
	void dispatchEvent(Long eventTypeId, Issue issue, User remoteUser, GenericValue changelog, boolean sendMail,
			boolean subtasksUpdated);
}
