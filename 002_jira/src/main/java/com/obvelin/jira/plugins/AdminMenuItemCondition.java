/*
 * Menu condition that shows its item only to administrators. The passed user context is ignored,
 * and JiraHelper2.isAdministrator alone decides.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.domain.UserContext;
import com.obvelin.jira.greenhopper.JiraHelper2;

public class AdminMenuItemCondition extends AbstractMenuCondition {
	@Override
	public boolean shouldDisplay(UserContext user) {
		return JiraHelper2.isAdministrator();
	}

}
