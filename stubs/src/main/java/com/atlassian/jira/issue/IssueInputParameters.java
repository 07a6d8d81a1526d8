// Stand-in for Jira's IssueInputParameters.
package com.atlassian.jira.issue;

import java.util.Map;

public interface IssueInputParameters {
	Map<String, String[]> getActionParameters();

	String getCommentValue();

	Map<String, Object> getFieldValuesHolder();

	boolean isFieldPresent(String fieldId);

	boolean retainExistingValuesWhenParameterNotProvided();
}
