// Stand-in for Jira's Project.
package com.atlassian.jira.project;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.version.Version;

import java.util.Collection;

public interface Project {
	Long getId();

	String getKey();

	String getName();

	User getLead();

	String getLeadUserName();

	Avatar getAvatar();

	Collection<ProjectComponent> getProjectComponents();

	Collection<Version> getVersions();
}
