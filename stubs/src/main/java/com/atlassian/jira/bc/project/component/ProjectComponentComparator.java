// Stand-in for Jira's ProjectComponentComparator: orders components by name.
package com.atlassian.jira.bc.project.component;

import java.util.Comparator;

public class ProjectComponentComparator implements Comparator<ProjectComponent> {
	public static final ProjectComponentComparator INSTANCE = new ProjectComponentComparator();

	public int compare(ProjectComponent a, ProjectComponent b) {
		return a.getName().compareToIgnoreCase(b.getName());
	}
}
