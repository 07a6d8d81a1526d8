// Stand-in for Jira's WorkflowTransitionUtilImpl: moves an issue along a workflow action.
package com.atlassian.jira.workflow;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.ErrorCollection;

import java.util.HashMap;
import java.util.Map;

import stubs.jira.Store;

public class WorkflowTransitionUtilImpl implements WorkflowTransitionUtil {
	private MutableIssue issue;
	private int actionId;
	private Map params = new HashMap();

	public void setIssue(MutableIssue issue) {
		this.issue = issue;
	}

	public void setAction(int actionId) {
		this.actionId = actionId;
	}

	public void setParams(Map params) {
		this.params = params;
	}

	public ErrorCollection progress() {
		return Store.get().transition(issue, actionId, params,
				ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
	}
}
