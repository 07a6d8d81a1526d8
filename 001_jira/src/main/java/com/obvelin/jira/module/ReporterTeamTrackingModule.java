/*
 * Reporter team tracking module with id "r-tr" that inherits the user-scoped project filtering of
 * ResourceScheduleModule. configure sets hidden columns, the assignee ";-2;", baseline on, the
 * basic feature settings and all empty group-by entries off, and it changes the standard issue
 * type from the base "3" to "1". The module reports itself as project scoped.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.gantt.GanttStateManager;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.GanttSetting;

public class ReporterTeamTrackingModule extends ResourceScheduleModule {

	@Override
	public String getId() {
		return "r-tr";
	}

	@Override
	public String getLabel() {
		return JiraHelper2.getText2("gantt.module.reporterTracking.label");
	}

	@Override
	public void configure(GanttSettings settings) {
		super.configure(settings);
		settings.putSetting(GanttSetting.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Predecessors;Successors;Durations;StartDate;Units;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;");

		settings.putSetting(GanttSetting.AssigneeId, ";-2;");

		settings.putSetting(GanttSetting.BaselineId, "true");

		settings.putSetting(GanttSetting.ConsistenceChecking,
				GanttStateManager.defaultFeatureSettings());

		// Runs after super.configure, so this "1" replaces the base "3"; the order of the two
		// calls matters.
		settings.putSetting(GanttSetting.DefaultStandardIssueType, "1");
		settings.putSetting(GanttSetting.ShowEmptyGroupBy,
				GanttStateManager.allGroupsOffSettings());
	}

	@Override
	public String getPropertyValue(GanttSetting key, String defaultValue) {
		if (key == GanttSetting.HiddenColumnId) {
			// Fixed hidden columns for property lookup, shorter than the list configure stores.
			return ";Rank;Priority;ParentKey;Predecessors;Successors;Durations;StartDate;Units;Responsible;Resolution;";
		} else if (key == GanttSetting.ConsistenceChecking) {
			return GanttStateManager.defaultFeatureSettings();
		}
		return super.getPropertyValue(key, defaultValue);
	}

	@Override
	public boolean isProjectScoped() {
		return true;
	}
}
