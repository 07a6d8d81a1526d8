/*
 * Shows the admin item only when the current user is active; the argument is ignored.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.core.JiraHelper2;

public class AdminMenuItemCondition extends AbstractMenuCondition {

	@Override
	public boolean shouldDisplay(com.obvelin.jira.data.Issue2 user2) {
		return JiraHelper2.isCurrentUserActive();
	}

}
