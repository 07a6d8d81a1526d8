// Stand-in for Jira's IssueManager.
package com.atlassian.jira.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.event.type.EventDispatchOption;

import org.ofbiz.core.entity.GenericValue;

public interface IssueManager {
	GenericValue createIssue(User remoteUser, Issue issue);

	MutableIssue getIssueObject(Long id);

	MutableIssue getIssueObject(String key);

	Issue updateIssue(User user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail);

	void deleteIssue(User user, Issue issue, EventDispatchOption eventDispatchOption, boolean sendMail);

	boolean isEditable(Issue issue, User user);
}
