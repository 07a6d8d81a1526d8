// Stand-in for Jira's WorkflowActionsBean: the screen a workflow action shows.
package com.atlassian.jira.workflow;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.opensymphony.workflow.loader.ActionDescriptor;

public class WorkflowActionsBean {
	public FieldScreen getFieldScreenForView(ActionDescriptor action) {
		String screenId = (String) action.getMetaAttributes().get("jira.fieldscreen.id");
		return screenId == null ? null : ComponentAccessor.getFieldScreenManager().getFieldScreen(Long.valueOf(screenId));
	}
}
