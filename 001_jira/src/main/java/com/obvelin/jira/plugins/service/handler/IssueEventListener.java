/*
 * Keeps the issue cache in step with issue events by converting each event's issue to the plugin's
 * Issue model and storing it. Most handlers store only the event's issue. onIssueUpdated first
 * walks the change log, and when the parent field changed it also stores the old and new parent
 * issues before storing the issue itself.
 */
package com.obvelin.jira.plugins.service.handler;

import com.atlassian.jira.event.issue.IssueEvent;
import com.obvelin.jira.model.Issue;
import com.obvelin.jira.model.factory.RefFactory;
import com.obvelin.jira.util.AppUtil;
import com.obvelin.jira.util.IssueCache;

import java.util.List;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

public class IssueEventListener {

	/**
	 * Any exception from conversion or storage is printed and swallowed, so none leaves this
	 * method.
	 */
	public static void onIssueEvent(IssueEvent event) {
		Issue data = null;
		try {
			data = toIssueData(event);
			IssueCache.store(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Issue toIssueData(IssueEvent event) {
		Issue data;
		data = RefFactory.getInstance().toIssue(event.getIssue());
		return data;
	}

	public static void onIssueUpdated(IssueEvent event) {
		try {
			// Without a change log nothing is stored, not even the updated issue.
			if (event.getChangeLog() == null)
				return;
			List<GenericValue> cgLogs = (List<GenericValue>) event.getChangeLog().getRelated(
					"ChildChangeItem");
			for (GenericValue gv : cgLogs) {
				String field = (String) gv.get("field");
				String fieldType = gv.getString("fieldtype");
				if (field.equals("Parent")) {
					String o_pkey = (String) gv.get("oldvalue");
					String n_pkey = (String) gv.get("newvalue");
					String parent_key = "";
					// When exactly one value is set, that value names the parent to refresh. When
					// both are set, the old parent is stored here and the new one below. Values
					// are parsed as numeric issue ids, so a non-numeric value throws
					// NumberFormatException, which the catch below does not cover.
					if (o_pkey != null && n_pkey == null) {
						parent_key = o_pkey;
					} else if (o_pkey == null && n_pkey != null) {
						parent_key = n_pkey;
					} else if (o_pkey != null && n_pkey != null) {
						IssueCache.store(AppUtil.findIssue(Long.parseLong(o_pkey)));
						parent_key = n_pkey;
					}
					if (!parent_key.isEmpty()) {
						Issue parent = AppUtil.findIssue(Long.parseLong(parent_key));
						IssueCache.store(parent);
					}
				} else if (fieldType.equals("custom")) {
					continue;
				}
			}
			IssueCache.store(toIssueData(event));
		} catch (GenericEntityException e) {
			logError("Error: " + e);
		}
	}

	public static void onIssueCreated(IssueEvent event) {
		IssueCache.store(toIssueData(event));
	}

	public static void onIssueResolved(IssueEvent event) {
		IssueCache.store(toIssueData(event));
	}

	public static void onIssueClosed(IssueEvent event) {
		IssueCache.store(toIssueData(event));
	}

	public static void onIssueReopened(IssueEvent event) {
		IssueCache.store(toIssueData(event));
	}

	private static void logError(String message) {
		System.err.println("[DebugListener]: " + message);
	}
}
