/*
 * Shows the main menu entry when the user can reach at least one project and either the plugin
 * settings allow the user in the current mode or the user is an administrator.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.domain.UserContext;
import com.obvelin.jira.greenhopper.JiraEnvironment;
import com.obvelin.jira.greenhopper.JiraHelper2;

public class MainMenuCondition extends AbstractMenuCondition {
	@Override
	public boolean shouldDisplay(UserContext user) {
		PluginSettings settings = PluginContext.getInstance().getSettings();
		return JiraHelper2.getAccessibleProjects().size() > 0
				&& (settings
						.isVisibleTo(user, JiraEnvironment.isStandaloneMode())
						|| JiraHelper2.isAdministrator());
	}
}
