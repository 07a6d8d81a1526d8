// Stand-in for Jira's WorkflowManager.
package com.atlassian.jira.workflow;

import com.opensymphony.workflow.Workflow;

public interface WorkflowManager {
	JiraWorkflow getWorkflow(String name);

	Workflow makeWorkflow(String userName);
}
