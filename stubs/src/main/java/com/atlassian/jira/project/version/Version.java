// Stand-in for Jira's Version.
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.Project;

import java.util.Date;

public interface Version {
	Long getId();

	String getName();

	String getDescription();

	Project getProjectObject();

	Date getStartDate();

	Date getReleaseDate();

	boolean isReleased();

	boolean isArchived();
}
