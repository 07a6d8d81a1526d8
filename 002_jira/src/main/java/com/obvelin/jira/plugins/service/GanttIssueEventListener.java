/*
 * Forwards Jira issue events to IssueEventHandler: creation, update and deletion, plus work-log
 * added, updated or deleted, which refresh the issue. Each forwarding method catches and prints
 * any exception, so a failure in the handler does not propagate to the event dispatcher. Every
 * other issue and user callback does nothing.
 */
package com.obvelin.jira.plugins.service;

import com.atlassian.jira.event.issue.AbstractIssueEventListener;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.user.UserEvent;
import com.atlassian.jira.event.user.UserEventListener;
import com.obvelin.jira.plugins.service.gantt.IssueEventHandler;

public class GanttIssueEventListener extends AbstractIssueEventListener
		implements UserEventListener {

	public GanttIssueEventListener() {
	}

	public void issueCreated(IssueEvent event) {
		try {
			IssueEventHandler.onIssueCreated(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void issueUpdated(IssueEvent event) {
		try {
			// An update refreshes parent links rather than calling refreshIssue.
			IssueEventHandler.refreshParentLinks(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void issueReopened(IssueEvent event) {
	}

	public void issueMoved(IssueEvent event) {
	}

	public void issueDeleted(IssueEvent event) {
		try {
			IssueEventHandler.onIssueDeleted(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void issueAssigned(IssueEvent event) {
	}

	public void issueResolved(IssueEvent event) {
	}

	public void issueClosed(IssueEvent event) {
	}

	public void issueCommented(IssueEvent event) {
	}

	public void issueWorkLogged(IssueEvent event) {
		try {
			IssueEventHandler.refreshIssue(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void issueGenericEvent(IssueEvent event) {
	}

	public void issueCommentEdited(IssueEvent event) {
	}

	public void issueWorklogUpdated(IssueEvent event) {
		try {
			IssueEventHandler.refreshIssue(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void issueWorklogDeleted(IssueEvent event) {
		try {
			IssueEventHandler.refreshIssue(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void customEvent(IssueEvent event) {
	}

	public void userSignup(UserEvent event) {
	}

	public void userCreated(UserEvent event) {
	}

	public void userForgotPassword(UserEvent event) {
	}

	public void userForgotUsername(UserEvent event) {
	}

	public void userCannotChangePassword(UserEvent event) {
	}

	/**
	 * These flags tell Jira that this is not an internal listener and that only one instance of it
	 * should be registered.
	 */
	public boolean isInternal() {
		return false;
	}

	public boolean isUnique() {
		return true;
	}

	public String getDescription() {
		return "Gantt chart event listener.";
	}

}
