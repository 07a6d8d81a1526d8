// Stand-in for Jira's VersionManager.
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.Project;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface VersionManager {
	Version createVersion(String name, Date releaseDate, String description, Long projectId, Long scheduleAfterVersion);

	Version getVersion(Long id);

	List<Version> getVersions(Long projectId);

	Collection<Version> getVersionsArchived(Project project);

	Collection<Version> getVersionsReleased(Long projectId, boolean includeArchived);

	Collection<Version> getVersionsUnreleased(Long projectId, boolean includeArchived);
}
