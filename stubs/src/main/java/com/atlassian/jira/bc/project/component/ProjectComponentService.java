// Stand-in for Jira's ProjectComponentService.
package com.atlassian.jira.bc.project.component;

import com.atlassian.jira.util.ErrorCollection;

import java.util.Collection;

public interface ProjectComponentService {
	Collection<ProjectComponent> findAllForProject(ErrorCollection errorCollection, Long projectId);
}
