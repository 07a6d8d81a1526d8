/*
 * Decides whether the sprint-planning project tab is shown and supplies its title. Visibility
 * depends on the sprint plan module from the service registry and on several settings checks.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.core.DataStoreFacade;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;

public class GanttSprintTabPanel extends AbstractProjectTabPanel {

	@Override
	ModuleBase getModule() {
		return ServiceRegistry.getInstance().getPlanModel().sprintPlanModule;
	}
	
	@Override
	public boolean showProjectPanel (Project2 project) {
		boolean isLicensed = getModule().isEnabled();
		
		// When the module reports enabled, the tab is hidden without consulting any settings.
		// Otherwise isLicensed is false for every call below.
		if (isLicensed) {
			return false;
		}
		
		TimeTrackingSettings settings = ServiceRegistry.getInstance()
				.getConfig();
		
		// All four checks must pass, and evaluation stops at the first false one, so later lookups
		// such as the current user holder are skipped.
		return settings.hasProjectFor(project, isLicensed)
				&& settings.isSupportGreenHopper()
				&& DataStoreFacade.isEnabled()
				&& settings.hasHolidayFor(
						JiraHelper2.getCurrentUserHolder(), isLicensed);
	}

	@Override
	public String getPageTitle() {
		return JiraHelper2.getText2("gantt.project-tabpanel.sprintPlanning.label");
	}
}
