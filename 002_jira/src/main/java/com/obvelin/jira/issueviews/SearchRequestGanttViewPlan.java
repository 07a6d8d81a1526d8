/*
 * Gantt search-request view bound to the plugin context's plan module and titled with the project
 * portfolio menu text.
 */
package com.obvelin.jira.issueviews;

import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.views.ViewDefinition;

public class SearchRequestGanttViewPlan extends SearchRequestGanttView {

	public SearchRequestGanttViewPlan() {
	}

	@Override
	public ViewDefinition getBaseModule() {
		return PluginContext.getInstance().getModules().planModule;
	}

	@Override
	public String getPageTitle() {
		return JiraHelper2.getText("gantt.menu.project.portfolio");
	}
}
