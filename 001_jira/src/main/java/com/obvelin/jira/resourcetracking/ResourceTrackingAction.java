/*
 * Gantt chart action for the resource tracking module: it loads chart data through
 * ResourceTrackingLoader for the current module and date range, and supplies the query text and
 * localized page title.
 */
package com.obvelin.jira.resourcetracking;

import com.obvelin.jira.actions.GanttChartContextAction;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TaskEncoder;

import java.util.Date;

public class ResourceTrackingAction extends GanttChartContextAction {
	
	@Override
	protected TaskEncoder createChartData(Date startDate, Date endDate) {
		ResourceTrackingLoader loader = ResourceTrackingLoader.forModule(this.getModule());
		// The inherited items collection is passed as it stands, with no new set made here; the
		// loader skips allocation lookup when it is null.
		return loader.load(startDate, endDate, items);
	}

	public String getQuery() {
		return this.getModule().getSettings().buildQuery(null, this.getStartDate(), this.getEndDate());
	}

	@Override
	public ModuleBase getBaseModule() {
		return ServiceRegistry.getInstance().getPlanModel().resourceTrackingModule;
	}

	public String getPageTitle() {
		return JiraHelper2.getText2("gantt.menu.resource.tracking"); //$NON-NLS-1$
	}
}
