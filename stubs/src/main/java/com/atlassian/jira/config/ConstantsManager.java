// Stand-in for Jira's ConstantsManager.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

import java.util.Collection;

public interface ConstantsManager {
	Collection<Priority> getPriorityObjects();

	Collection<Resolution> getResolutionObjects();

	Collection<Status> getStatusObjects();
}
