/*
 * Shows the main menu when the current user has a project and either the holiday check passes for
 * the given user or the current user is active.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.LicenseUtil;

public class MainMenuCondition extends AbstractMenuCondition {

	@Override
	public boolean shouldDisplay(com.obvelin.jira.data.Issue2 user2) {
		TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();
		return JiraHelper2.getCurrentUserProjects().size() > 0 && (config.hasHolidayFor(user2, LicenseUtil.isRestricted()) || JiraHelper2.isCurrentUserActive());
	}
}
