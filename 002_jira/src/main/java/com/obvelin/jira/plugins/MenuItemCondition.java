/*
 * Hides the item in standalone mode. Otherwise it shows the item when at least one project is
 * accessible and the plugin settings make it visible to the user, with no administrator bypass.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.domain.UserContext;
import com.obvelin.jira.greenhopper.JiraEnvironment;
import com.obvelin.jira.greenhopper.JiraHelper2;

public class MenuItemCondition extends AbstractMenuCondition {
	@Override
	public boolean shouldDisplay(UserContext user) {
        boolean standaloneMode = JiraEnvironment.isStandaloneMode();
        if (standaloneMode) {
            return false;
        }
		PluginSettings settings = PluginContext.getInstance().getSettings();
		// standaloneMode is always false at this point, so isVisibleTo receives false.
		return JiraHelper2.getAccessibleProjects().size() > 0
		        && settings.isVisibleTo(user, standaloneMode);
	}
}
