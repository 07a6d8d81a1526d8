// Stand-in for Jira's IssueEvent: what happened to an issue, with its change log.
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;

import org.ofbiz.core.entity.GenericValue;

public class IssueEvent {
	private final Issue issue;
	private final GenericValue changeLog;
	private final Long eventTypeId;

	public IssueEvent(Issue issue, GenericValue changeLog, Long eventTypeId) {
		this.issue = issue;
		this.changeLog = changeLog;
		this.eventTypeId = eventTypeId;
	}

	public Issue getIssue() {
		return issue;
	}

	public GenericValue getChangeLog() {
		return changeLog;
	}

	public Long getEventTypeId() {
		return eventTypeId;
	}
}
