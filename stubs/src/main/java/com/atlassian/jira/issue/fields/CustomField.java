// Stand-in for Jira's CustomField.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.CustomFieldType;

public interface CustomField extends OrderableField {
	Long getIdAsLong();

	String getName();

	String getNameKey();

	CustomFieldType getCustomFieldType();

	boolean isEditable();

	Object getValue(Issue issue);

	void createValue(Issue issue, Object value);

	void removeValueFromIssueObject(MutableIssue issue);

	void store();
}
