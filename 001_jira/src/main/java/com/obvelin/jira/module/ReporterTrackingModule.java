/*
 * Project-level reporter tracking module with id "r-pj". It extends ModuleBase directly, so it
 * uses the base project filtering rather than the user-scoped one. Its configure and
 * getPropertyValue set the same values as ReporterTeamTrackingModule: hidden columns, the assignee
 * ";-2;", baseline on, the basic feature settings, standard issue type "1" and all groups off.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.gantt.GanttStateManager;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.GanttSetting;

public class ReporterTrackingModule extends ModuleBase {

	@Override
	public String getId() {
		return "r-pj";
	}

	@Override
	public String getLabel() {
		return JiraHelper2.getText2("gantt.module.project.reporterTracking.label");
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

		// Comes after super.configure, so this "1" replaces the base "3".
		settings.putSetting(GanttSetting.DefaultStandardIssueType, "1");
		settings.putSetting(GanttSetting.ShowEmptyGroupBy,
				GanttStateManager.allGroupsOffSettings());
	}

	@Override
	public boolean isProjectScoped() {
		return true;
	}

	@Override
	public String getPropertyValue(GanttSetting key, String defaultValue) {
		if (key == GanttSetting.HiddenColumnId) {
			return ";Rank;Priority;ParentKey;Predecessors;Successors;Durations;StartDate;Units;Responsible;Resolution;";
		} else if (key == GanttSetting.ConsistenceChecking) {
			return GanttStateManager.defaultFeatureSettings();
		}
		return super.getPropertyValue(key, defaultValue);
	}
}
