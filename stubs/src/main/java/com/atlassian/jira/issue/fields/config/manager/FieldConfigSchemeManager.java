// Stand-in for Jira's FieldConfigSchemeManager.
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;

public interface FieldConfigSchemeManager {
	FieldConfig getRelevantConfig(Issue issue, CustomField field);
}
