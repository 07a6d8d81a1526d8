// Stand-in for Jira's PermissionSchemeManager.
package com.atlassian.jira.permission;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;

import java.util.Collection;

public interface PermissionSchemeManager {
	Collection<User> getUsers(Long permissionId, Project project);
}
