// Stand-in for Jira's FieldScreenRenderLayoutItem.
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

public interface FieldScreenRenderLayoutItem {
	FieldLayoutItem getFieldLayoutItem();

	OrderableField getOrderableField();

	boolean isShow(Issue issue);
}
