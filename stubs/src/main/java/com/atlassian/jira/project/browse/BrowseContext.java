// Stand-in for Jira's BrowseContext: the project a browse page shows.
package com.atlassian.jira.project.browse;

import com.atlassian.jira.project.Project;

public interface BrowseContext {
	Project getProject();
}
