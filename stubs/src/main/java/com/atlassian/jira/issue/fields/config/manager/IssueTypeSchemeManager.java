// Stand-in for Jira's IssueTypeSchemeManager.
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.Collection;

public interface IssueTypeSchemeManager {
	Collection<IssueType> getIssueTypesForProject(Project project);

	Collection<IssueType> getNonSubTaskIssueTypesForProject(Project project);

	Collection<IssueType> getSubTaskIssueTypesForProject(Project project);
}
