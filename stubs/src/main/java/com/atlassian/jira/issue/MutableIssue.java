// Stand-in for Jira's MutableIssue.
package com.atlassian.jira.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.version.Version;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.ofbiz.core.entity.GenericValue;

public interface MutableIssue extends Issue {
	Long getLong(String name);

	Map<String, ModifiedValue> getModifiedFields();

	void setProjectId(Long projectId);

	void setIssueTypeId(String issueTypeId);

	void setKey(String key);

	void setSummary(String summary);

	void setDescription(String description);

	void setEnvironment(String environment);

	void setAssignee(User assignee);

	void setAssigneeId(String assigneeId);

	void setReporter(User reporter);

	void setReporterId(String reporterId);

	void setPriorityId(String priorityId);

	void setStatus(GenericValue status);

	void setStatusId(String statusId);

	void setCreated(Timestamp created);

	void setUpdated(Timestamp updated);

	void setDueDate(Timestamp dueDate);

	void setOriginalEstimate(Long estimate);

	void setEstimate(Long estimate);

	void setTimeSpent(Long timeSpent);

	void setComponentObjects(Collection<ProjectComponent> components);

	void setComponents(Collection<GenericValue> components);

	void setFixVersions(Collection<Version> fixVersions);

	void setLabels(Set<Label> labels);

	void setParentId(Long parentId);
}
