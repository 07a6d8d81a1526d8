// Stand-in for Jira's PermissionManager.
package com.atlassian.jira.security;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;

import java.util.Collection;

public interface PermissionManager {
	boolean hasPermission(int permissionType, User user);

	boolean hasPermission(int permissionType, Project project, User user);

	Collection<Project> getProjectObjects(int permissionType, User user);
}
