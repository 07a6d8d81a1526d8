// Stand-in for Jira's IssueInputParametersImpl: request-style parameters for an issue edit.
package com.atlassian.jira.issue;

import java.util.HashMap;
import java.util.Map;

/**
 * Only custom field values can be set here; Jira's class also has system-field setters such as
 * setSummary.
 */
public class IssueInputParametersImpl implements IssueInputParameters {
	private final Map<String, String[]> actionParameters = new HashMap<String, String[]>();
	private final Map<String, Object> fieldValuesHolder = new HashMap<String, Object>();
	private boolean retainExistingValues = true;

	public IssueInputParameters addCustomFieldValue(Long customFieldId, String... values) {
		actionParameters.put("customfield_" + customFieldId, values);
		return this;
	}

	public void setRetainExistingValuesWhenParameterNotProvided(boolean retain) {
		retainExistingValues = retain;
	}

	public boolean retainExistingValuesWhenParameterNotProvided() {
		return retainExistingValues;
	}

	public Map<String, String[]> getActionParameters() {
		return actionParameters;
	}

	public String getCommentValue() {
		String[] comment = actionParameters.get("comment");
		return comment == null ? null : comment[0];
	}

	public Map<String, Object> getFieldValuesHolder() {
		return fieldValuesHolder;
	}

	public boolean isFieldPresent(String fieldId) {
		return actionParameters.containsKey(fieldId);
	}
}
