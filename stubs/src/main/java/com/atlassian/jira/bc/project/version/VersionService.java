// Stand-in for Jira's VersionService.
package com.atlassian.jira.bc.project.version;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.project.version.Version;

public interface VersionService {
	VersionAction REMOVE = new VersionAction() {
	};

	ValidationResult validateDelete(JiraServiceContext context, Long versionId, VersionAction affectsAction,
			VersionAction fixAction);

	void delete(JiraServiceContext context, ValidationResult result);

	interface VersionAction {
	}

	interface ValidationResult {
		Version getVersionToDelete();
	}
}
