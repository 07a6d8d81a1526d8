/*
 * Sprint-plan variant of the project item condition, tied to the sprintPlanModule of the plan
 * registry.
 */
package com.obvelin.jira.plugins;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.module.ModuleRegistry;

public class ProjectSprintPlanItemCondition extends ProjectItemCondition {
	
	@Override
	public boolean shouldDisplay(User user, JiraHelper jiraHelper) {
	    // GreenHopper support is checked first, so with it off the item is hidden without any
	    // project or license check.
	    return (ServiceRegistry.getInstance().getConfig().isSupportGreenHopper() && super.shouldDisplay(user, jiraHelper));
	}
	
	@Override
	ModuleBase getMenuItem() {
		ModuleRegistry planModel = ServiceRegistry.getInstance().getPlanModel();
		return planModel.sprintPlanModule;
	}

}
