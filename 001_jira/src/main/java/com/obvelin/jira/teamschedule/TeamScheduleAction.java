/*
 * Gantt chart action for the team schedule module, taken from the service registry's plan model.
 * createChartData gives TeamScheduleLoader a fresh allocation set on each call and returns its
 * encoder, which holds the users read from the module's labels setting; the query text and
 * localized page title come from the module settings.
 */
package com.obvelin.jira.teamschedule;

import com.obvelin.jira.actions.GanttChartContextAction;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Allocation;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TaskEncoder;

import java.util.Date;
import java.util.HashSet;

public class TeamScheduleAction extends GanttChartContextAction {

	@Override
	protected TaskEncoder createChartData(Date startDate, Date endDate) {
		TeamScheduleLoader loader = TeamScheduleLoader.forModule(this.getModule());
		// A new set on each call keeps allocations from an earlier chart out of this one.
		this.items = new HashSet<Allocation>();
		return loader.load(startDate, endDate, items);
	}

	public String getQuery() {
		return this.getModule().getSettings().buildQuery(null, this.getStartDate(), this.getEndDate());
	}

	@Override
	public ModuleBase getBaseModule() {
		return ServiceRegistry.getInstance().getPlanModel().teamScheduleModule;
	}

	public String getPageTitle() {
		return JiraHelper2.getText2("gantt.menu.team.schedule"); //$NON-NLS-1$
	}
}
