/*
 * Maps Jira issue events to RelatedIssueCache clears. Each handler wraps the event's issue as a
 * ScheduleItem and clears its caches, and refreshParentLinks also clears the old and new parents
 * named in the change log. refreshIssue prints and swallows any failure, whereas the onIssue
 * handlers let exceptions propagate.
 */
package com.obvelin.jira.plugins.service.gantt;

import com.atlassian.jira.event.issue.IssueEvent;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.RelatedIssueCache;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.adapter.WrapperFactory;

import java.util.List;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * Clears the RelatedIssueCache in response to issue events.
 */
public class IssueEventHandler {
	public static void refreshIssue(IssueEvent event) {
		try {
			ScheduleItem issue = toIssueData(event);
			
			RelatedIssueCache.clearIssueCaches(issue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static ScheduleItem toIssueData(IssueEvent event) {
		return WrapperFactory.getInstance().wrapIssue(event.getIssue());
	}
	
	public static void refreshParentLinks(IssueEvent event) {
		try {
			// Events without a change log carry no parent changes, so nothing is cleared, not even
			// the event's own issue.
			if (event.getChangeLog() == null)
				return;

			// Each ChildChangeItem describes one changed field of the change group.
			List<GenericValue> values = event.getChangeLog()
					.getRelated("ChildChangeItem");

			for (GenericValue value : values) {
				String field = (String) value.get("field");
				String fieldType = value.getString("fieldtype");

				// For example, oldvalue "10001" with a null newvalue means the parent was removed,
				// and issue 10001 is cleared.
				if (field.equals("Parent")) {
					// oldvalue & newvalue should be the issue id
					String oldValue = (String) value.get("oldvalue");
					String newValue = (String) value.get("newvalue");
					String issueId = "";
					if (oldValue != null && newValue == null) {
						// remove parent
						issueId = oldValue;
					} else if (oldValue == null && newValue != null) {
						// add a new parent
						issueId = newValue;
					} else if (oldValue != null && newValue != null) {
						// move to another parent
						RelatedIssueCache.clearIssueCaches(JiraHelper2.getIssueById(Long.parseLong(oldValue)));
						// The old parent was cleared just above, and the new parent is cleared by
						// the shared step below.
						issueId = newValue;
					}
					// Stays empty when both values are null, so no parent lookup is made.
					if (!issueId.isEmpty()) {
						ScheduleItem issue = JiraHelper2.getIssueById(Long.parseLong(issueId));
						RelatedIssueCache.clearIssueCaches(issue);
					}
				} else if (fieldType.equals("custom")) {
				}
			}
			// The event's own issue is cleared after its parents, and only when the change log was
			// read without an entity error.
			RelatedIssueCache.clearIssueCaches(toIssueData(event));
		} catch (GenericEntityException e) {
			// Only entity-engine failures are caught here. They go to standard error and skip
			// clearing the event's issue.
			logDebug("Error: " + e);
		}
	}

	public static void onIssueCreated(IssueEvent event) {
		RelatedIssueCache.clearIssueCaches(toIssueData(event));
	}

	public static void onIssueDeleted(IssueEvent event) {
		RelatedIssueCache.clearIssueCaches(toIssueData(event));
	}

	public static void onIssueResolved(IssueEvent event) {
		RelatedIssueCache.clearIssueCaches(toIssueData(event));
	}

	public static void onIssueClosed(IssueEvent event) {
		RelatedIssueCache.clearIssueCaches(toIssueData(event));
	}

	private static void logDebug(String message) {
		System.err.println("[DebugListener]: " + message);
	}
}
