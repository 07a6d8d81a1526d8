// Stand-in for Jira's GroupManager.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;

import java.util.Collection;

public interface GroupManager {
	Collection<Group> getAllGroups();
}
