/*
 * Gantt chart action for reporter tracking that builds its chart data with ReporterTrackingLoader,
 * which collects no allocations. It binds the chart to the plan model's reporter team tracking
 * module and exposes the settings' query.
 */
package com.obvelin.jira.reportertracking;

import com.obvelin.jira.actions.GanttChartContextAction;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TaskEncoder;

import java.util.Date;

public class ReporterTrackingAction extends GanttChartContextAction {

    @Override
	protected TaskEncoder createChartData(Date startDate, Date endDate) {
        return ReporterTrackingLoader.create(getModule()).loadTasks(startDate, endDate);
	}

	public String getQuery() {
		GanttSettings setting = getModule().getSettings();
        // Passes null instead of project ids, so the query depends on the settings and the date
        // range alone.
        return setting.buildQuery(null, getStartDate(), getEndDate());
	}

	@Override
	public ModuleBase getBaseModule() {
        return ServiceRegistry.getInstance().getPlanModel().reporterTeamTrackingModule;
	}

    public String getPageTitle() {
        return JiraHelper2.getText2("gantt.menu.reporter.tracking");
    }
}
