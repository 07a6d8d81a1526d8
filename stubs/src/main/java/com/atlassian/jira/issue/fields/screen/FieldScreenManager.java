// Stand-in for Jira's FieldScreenManager.
package com.atlassian.jira.issue.fields.screen;

public interface FieldScreenManager {
	FieldScreen getFieldScreen(Long id);
}
