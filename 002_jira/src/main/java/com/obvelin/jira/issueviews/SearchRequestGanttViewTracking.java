/*
 * Gantt search-request view bound to the plugin context's tracking module and titled with the
 * portfolio tracking menu text.
 */
package com.obvelin.jira.issueviews;

import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.views.ViewDefinition;

public class SearchRequestGanttViewTracking extends SearchRequestGanttView {

	public SearchRequestGanttViewTracking() {
	}

	@Override
	public ViewDefinition getBaseModule() {
		return PluginContext.getInstance().getModules().trackingModule;
	}

	@Override
	public String getPageTitle() {
		return JiraHelper2.getText("gantt.menu.portfolio.tracking");
	}

}
