// Stand-in for Jira's AbstractIssueEventListener: passes each issue event to the callback of its type.
package com.atlassian.jira.event.issue;

import com.atlassian.jira.event.type.EventType;

public abstract class AbstractIssueEventListener {
	public void workflowEvent(IssueEvent event) {
		long type = event.getEventTypeId().longValue();
		if (type == EventType.ISSUE_CREATED_ID) {
			issueCreated(event);
		} else if (type == EventType.ISSUE_UPDATED_ID) {
			issueUpdated(event);
		} else if (type == EventType.ISSUE_ASSIGNED_ID) {
			issueAssigned(event);
		} else if (type == EventType.ISSUE_RESOLVED_ID) {
			issueResolved(event);
		} else if (type == EventType.ISSUE_CLOSED_ID) {
			issueClosed(event);
		} else if (type == EventType.ISSUE_COMMENTED_ID) {
			issueCommented(event);
		} else if (type == EventType.ISSUE_REOPENED_ID) {
			issueReopened(event);
		} else if (type == EventType.ISSUE_DELETED_ID) {
			issueDeleted(event);
		} else if (type == EventType.ISSUE_MOVED_ID) {
			issueMoved(event);
		} else if (type == EventType.ISSUE_WORKLOGGED_ID) {
			issueWorkLogged(event);
		} else if (type == EventType.ISSUE_GENERICEVENT_ID) {
			issueGenericEvent(event);
		} else if (type == EventType.ISSUE_COMMENT_EDITED_ID) {
			issueCommentEdited(event);
		} else if (type == EventType.ISSUE_WORKLOG_UPDATED_ID) {
			issueWorklogUpdated(event);
		} else if (type == EventType.ISSUE_WORKLOG_DELETED_ID) {
			issueWorklogDeleted(event);
		} else {
			customEvent(event);
		}
	}

	public void issueCreated(IssueEvent event) {
	}

	public void issueUpdated(IssueEvent event) {
	}

	public void issueAssigned(IssueEvent event) {
	}

	public void issueResolved(IssueEvent event) {
	}

	public void issueClosed(IssueEvent event) {
	}

	public void issueCommented(IssueEvent event) {
	}

	public void issueCommentEdited(IssueEvent event) {
	}

	public void issueReopened(IssueEvent event) {
	}

	public void issueDeleted(IssueEvent event) {
	}

	public void issueMoved(IssueEvent event) {
	}

	public void issueWorkLogged(IssueEvent event) {
	}

	public void issueWorklogUpdated(IssueEvent event) {
	}

	public void issueWorklogDeleted(IssueEvent event) {
	}

	public void issueGenericEvent(IssueEvent event) {
	}

	public void customEvent(IssueEvent event) {
	}

	public boolean isInternal() {
		return false;
	}

	public boolean isUnique() {
		return false;
	}

	public String getDescription() {
		return null;
	}
}
