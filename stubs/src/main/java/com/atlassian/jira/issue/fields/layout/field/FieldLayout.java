// Stand-in for Jira's FieldLayout.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.OrderableField;

public interface FieldLayout {
	FieldLayoutItem getFieldLayoutItem(OrderableField field);
}
