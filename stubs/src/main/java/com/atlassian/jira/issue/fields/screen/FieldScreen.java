// Stand-in for Jira's FieldScreen.
package com.atlassian.jira.issue.fields.screen;

public interface FieldScreen {
	Long DEFAULT_SCREEN_ID = 1L;

	boolean containsField(String fieldId);

	FieldScreenTab getTab(int tabPosition);
}
