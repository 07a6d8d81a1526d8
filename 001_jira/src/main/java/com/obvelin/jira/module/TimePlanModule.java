/*
 * Project time plan module with id "p-pj" that seeds the assignee with the bare current user key,
 * plus hidden columns and the extended feature settings, over the base defaults.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.gantt.GanttStateManager;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.GanttSetting;

public class TimePlanModule extends ModuleBase {

	@Override
	public String getId() {
		return "p-pj";
	}

	@Override
	public String getLabel() {
		return JiraHelper2.getText2("gantt.module.project.timePlan.label");
	}

	@Override
	public void configure(GanttSettings settings) {
		super.configure(settings);
		// Stored without the surrounding ';' that SprintPlanModule and TeamScheduleModule add.
		settings.putSetting(GanttSetting.AssigneeId,
				JiraHelper2.getCurrentUserKey());
		settings.putSetting(GanttSetting.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Successors;PercentDone;Status;Resolution;Reporter;Versions;Components;Labels;Created;");
		settings.putSetting(GanttSetting.ConsistenceChecking,
				GanttStateManager.defaultExtendedFeatureSettings());
	}

	@Override
	public String getPropertyValue(GanttSetting key, String defaultValue) {
		if (key == GanttSetting.HiddenColumnId) {
			// Shorter than the configured list, so Sprint, Epic Link and the fields from Reporter
			// onward are not hidden here.
			return ";Rank;Priority;ParentKey;Successors;PercentDone;Status;Resolution;";
		} else if (key == GanttSetting.ConsistenceChecking) {
			return GanttStateManager.defaultExtendedFeatureSettings();
		}
		return super.getPropertyValue(key, defaultValue);
	}
}
