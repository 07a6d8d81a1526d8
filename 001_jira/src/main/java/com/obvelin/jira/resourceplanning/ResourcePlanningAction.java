/*
 * Builds resource planning chart data with the resource tracking loader, but over the resource
 * planning module taken from the service registry's plan model. Each call to createChartData swaps
 * in a new allocation set before loading, and the query text and localized page title come from
 * the module settings and resource planning text.
 */
package com.obvelin.jira.resourceplanning;

import com.obvelin.jira.actions.GanttChartContextAction;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Allocation;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TaskEncoder;
import com.obvelin.jira.resourcetracking.ResourceTrackingLoader;

import java.util.Date;
import java.util.HashSet;

public class ResourcePlanningAction extends GanttChartContextAction {

	@Override
	protected TaskEncoder createChartData(Date startDate, Date endDate) {
		ResourceTrackingLoader loader = ResourceTrackingLoader.forModule(getModule());
		// A new set on each call means allocations from an earlier load are not carried over; the
		// loader adds to it only when its allocation lookup is enabled.
		this.items = new HashSet<Allocation>();
		return loader.load(startDate, endDate, items);
	}

	public String getQuery() {
		// No project ids are passed, so the query text is built from the current start and end
		// dates alone.
		return this.getModule().getSettings().buildQuery(null, this.getStartDate(), this.getEndDate());
	}

	@Override
	public ModuleBase getBaseModule() {
		return ServiceRegistry.getInstance().getPlanModel().resourcePlanModule;
	}

	public String getPageTitle() {
		return JiraHelper2.getText2("gantt.menu.resource.planning"); //$NON-NLS-1$
	}
}
