// Stand-in for Jira's OrderableField: a field that can be edited on a screen.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.Map;

public interface OrderableField {
	String getId();

	void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> inputParameters);

	void validateParams(OperationContext operationContext, ErrorCollection errorCollection, I18nHelper i18n,
			Issue issue, FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem);

	void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue issue, Map fieldValueHolder);

	void updateValue(FieldLayoutItem fieldLayoutItem, Issue issue, ModifiedValue modifiedValue,
			IssueChangeHolder issueChangeHolder);
}
