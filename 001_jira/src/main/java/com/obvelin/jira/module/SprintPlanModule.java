/*
 * Sprint plan module with id "p-sp". configure limits the assignee to the current user key, hides
 * planning columns and enables the extended feature checks. It also sorts by rank ascending with
 * sorting enabled, uses the full auto preset and groups by sprint.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.gantt.GanttStateManager;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.GanttSetting;

public class SprintPlanModule extends ModuleBase {

	@Override
	public String getId() {
		return "p-sp";
	}

	@Override
	public String getLabel() {
		return JiraHelper2.getText2("gantt.module.project.sprintPlan.label");
	}

	@Override
	public void configure(GanttSettings settings) {
		super.configure(settings);
		// Wrapping the key in ';' gives the same delimited form as ";-2;" in other modules; for
		// example, key u1 becomes ";u1;".
		settings.putSetting(GanttSetting.AssigneeId, ";"
				+ JiraHelper2.getCurrentUserKey() + ";");
		settings.putSetting(GanttSetting.HiddenColumnId,
				";Sprint;Epic Link;Priority;ParentKey;Successors;Predecessors;PercentDone;Status;Resolution;Reporter;Versions;Components;Labels;Created;");
		settings.putSetting(GanttSetting.ConsistenceChecking,
				GanttStateManager.defaultExtendedFeatureSettings());
		settings.putSetting(GanttSetting.SortId, "Rank:ASC");
		settings.putSetting(GanttSetting.SortingType, "enableSort");
		settings.putSetting(GanttSetting.PresetViewId, "fullAutoPreset");
		settings.putSetting(GanttSetting.GroupId, "gantt-group-sprints");
	}

	@Override
	public String getPropertyValue(GanttSetting key, String defaultValue) {
		if (key == GanttSetting.HiddenColumnId) {
			// Unlike the list configure seeds, this one also hides Rank.
			return ";Rank;Sprint;Epic Link;Priority;ParentKey;Successors;Predecessors;PercentDone;Status;Resolution;Reporter;Versions;Components;Labels;Created;";
		} else if (key == GanttSetting.ConsistenceChecking) {
			return GanttStateManager.defaultExtendedFeatureSettings();
		}
		return super.getPropertyValue(key, defaultValue);
	}
}
