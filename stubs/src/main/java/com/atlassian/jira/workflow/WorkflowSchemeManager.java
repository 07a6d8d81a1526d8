// Stand-in for Jira's WorkflowSchemeManager.
package com.atlassian.jira.workflow;

import com.atlassian.jira.project.Project;

import java.util.Map;

public interface WorkflowSchemeManager {
	Map<String, String> getWorkflowMap(Project project);
}
