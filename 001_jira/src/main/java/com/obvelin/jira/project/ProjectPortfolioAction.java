package com.obvelin.jira.project;

import com.obvelin.jira.actions.GanttChartContextAction;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Allocation;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TaskEncoder;
import com.obvelin.jira.portfoliotracking.PortfolioTrackingLoader;

import java.util.Date;
import java.util.HashSet;

/**
 * Project portfolio chart; matches PortfolioTrackingAction except for the base module and page
 * title.
 */
public class ProjectPortfolioAction extends GanttChartContextAction {

	@Override
	protected TaskEncoder createChartData(Date startDate, Date endDate) {
        PortfolioTrackingLoader loader = PortfolioTrackingLoader.create(getModule());
        // A new set on each build, so no resources carry over from an earlier load; the loader
        // fills it.
        items = new HashSet<Allocation>();
        return loader.loadTasks(startDate, endDate, items);
	}

	public String getQuery() {
		GanttSettings setting = getModule().getSettings();
		// Uses every stored id, while the loader keeps only projects the user may see, so this
		// query can name projects missing from the chart.
		String[] ids = setting.getProjects().split(";");
		return setting.buildQuery(ids, getStartDate(), getEndDate());
	}

	@Override
	public ModuleBase getBaseModule() {
        return ServiceRegistry.getInstance().getPlanModel().portfolioPlanModule;
	}

    public String getPageTitle() {
        return JiraHelper2.getText2("gantt.menu.project.portfolio");
    }
}
