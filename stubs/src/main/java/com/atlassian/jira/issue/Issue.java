// Stand-in for Jira's Issue.
package com.atlassian.jira.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

import org.ofbiz.core.entity.GenericValue;

public interface Issue {
	Long getId();

	String getKey();

	GenericValue getGenericValue();

	Project getProjectObject();

	IssueType getIssueTypeObject();

	String getSummary();

	String getDescription();

	String getEnvironment();

	User getAssignee();

	String getAssigneeId();

	User getReporter();

	String getReporterId();

	Priority getPriorityObject();

	Status getStatusObject();

	String getResolutionId();

	Timestamp getResolutionDate();

	Timestamp getCreated();

	Timestamp getUpdated();

	Timestamp getDueDate();

	Long getOriginalEstimate();

	Long getEstimate();

	Long getTimeSpent();

	Collection<ProjectComponent> getComponentObjects();

	Collection<GenericValue> getComponents();

	Collection<Version> getFixVersions();

	Set<Label> getLabels();

	Object getCustomFieldValue(CustomField customField);

	Long getParentId();

	Issue getParentObject();

	Collection<Issue> getSubTaskObjects();
}
