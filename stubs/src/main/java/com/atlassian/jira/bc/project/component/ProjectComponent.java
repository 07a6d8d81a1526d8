// Stand-in for Jira's ProjectComponent.
package com.atlassian.jira.bc.project.component;

import org.ofbiz.core.entity.GenericValue;

public interface ProjectComponent {
	Long getId();

	String getName();

	Long getProjectId();

	GenericValue getGenericValue();
}
