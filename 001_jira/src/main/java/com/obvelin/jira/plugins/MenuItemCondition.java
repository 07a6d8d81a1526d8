/*
 * Shows a menu item only on unrestricted licenses, and only when the current user has a project
 * and the holiday check passes.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.LicenseUtil;

public class MenuItemCondition extends AbstractMenuCondition {

	@Override
	public boolean shouldDisplay(com.obvelin.jira.data.Issue2 user2) {
		boolean restricted = LicenseUtil.isRestricted();
		if (restricted) {
			return false;
		}
		TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();
		// restricted is always false by this point.
		return JiraHelper2.getCurrentUserProjects().size() > 0 && config.hasHolidayFor(user2, restricted);
	}

}
