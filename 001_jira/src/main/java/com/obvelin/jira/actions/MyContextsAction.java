/*
 * Only supplies the localized title for the context settings page.
 */
package com.obvelin.jira.actions;

import com.obvelin.jira.core.JiraHelper2;

public class MyContextsAction extends BaseAction {
	public String getPageTitle() {
		return JiraHelper2.getText2("gantt.menu.context.setting");
	}
}
