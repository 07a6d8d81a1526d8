// Stand-in for Jira's ProjectComponentManager.
package com.atlassian.jira.bc.project.component;

public interface ProjectComponentManager {
	ProjectComponent create(String name, String description, String lead, long assigneeType, Long projectId);

	ProjectComponent find(Long id);
}
