/*
 * Narrows a view's query to assignees from selected projects. If the plugin-wide project filter is
 * on and the view's stored project list lacks "-2", buildQuery gathers each listed project's
 * members that also appear in the full assignee list and passes that set to
 * BundleWrapper.buildQuery. Otherwise it uses the base ViewDefinition query.
 */
package com.obvelin.jira.views;

import com.obvelin.jira.domain.IssueKind;
import com.obvelin.jira.domain.UserContext;
import com.obvelin.jira.greenhopper.BundleWrapper;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.plugins.GanttChartData;
import com.obvelin.jira.plugins.PluginContext;

import java.util.Collection;
import java.util.HashSet;

public abstract class FilteredPlan extends ViewDefinition {

	@Override
	public String getKey() {
		return ViewRegistry.RESOURCE_PLAN_KEY;
	}

	@Override
	public String getTitle() {
		return "";
	}

	// Restricts the entries to the members of the selected projects, unless all projects are selected.
	@Override
	public String buildQuery(Collection<IssueKind> assignees, GanttChartData chartData) {
		if (PluginContext.getInstance().getSettings().isProjectFilterEnabled()) {
			String projects = getSettings().getProjectIds();
			// ResourcePlan, ResourceTracking and TeamSchedule store ";-2;" by default, so they
			// take this path until their list is changed.
			if (projects.contains("-2")) {
				return super.buildQuery(assignees, chartData);
			}
			String[] selectedProjects = projects.split(";");
			// A set, so a member of several selected projects is added once.
			Collection<IssueKind> selected = new HashSet<IssueKind>();
			Collection<IssueKind> all = JiraHelper2.getAllAssignees();
			for (String id : selectedProjects) {
				UserContext user = JiraHelper2.getContext(id);
				if (user != null) {
					Collection<IssueKind> members = JiraHelper2.getMembers(user);
					if (members != null && !members.isEmpty()) {
						for (IssueKind member : members) {
							if (all.contains(member)) {
								selected.add(member);
							}
						}
					}
				}
			}
			return BundleWrapper.buildQuery(this, selected, assignees, chartData);
		}
		return super.buildQuery(assignees, chartData);
	}

}
