/*
 * Project time tracking module with id "t-pj". configure hides planning columns, turns baseline on
 * and writes the assignee setting's own default value. It also uses the basic feature checks, sets
 * the standard issue type to "1" and turns off all empty group-by entries.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.gantt.GanttStateManager;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.GanttSetting;

public class TimeTrackingModule extends ModuleBase {

	@Override
	public String getId() {
		return "t-pj";
	}

	@Override
	public String getLabel() {
		return JiraHelper2.getText2("gantt.module.project.timeTracking.label");
	}

	@Override
	public void configure(GanttSettings settings) {
		super.configure(settings);
		settings.putSetting(GanttSetting.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Predecessors;Successors;Units;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;");

		settings.putSetting(GanttSetting.BaselineId, "true");
		settings.putSetting(GanttSetting.AssigneeId,
				GanttSetting.AssigneeId.getDefaultValue());

		// Uses defaultFeatureSettings, not defaultExtendedFeatureSettings used by the planning modules.
		settings.putSetting(GanttSetting.ConsistenceChecking,
				GanttStateManager.defaultFeatureSettings());

		// Comes after super.configure, so "1" replaces the base "3".
		settings.putSetting(GanttSetting.DefaultStandardIssueType, "1");
		settings.putSetting(GanttSetting.ShowEmptyGroupBy,
				GanttStateManager.allGroupsOffSettings());
	}

	@Override
	public String getPropertyValue(GanttSetting key, String defaultValue) {
		if (key == GanttSetting.HiddenColumnId) {
			// This property list still hides Predecessors, Successors, Units and Responsible, but
			// not Sprint, Epic Link or the fields from Reporter onward that the configured list
			// hides.
			return ";Rank;Priority;ParentKey;Predecessors;Successors;Units;Responsible;Resolution;";
		} else if (key == GanttSetting.ConsistenceChecking) {
			return GanttStateManager.defaultFeatureSettings();
		}
		return super.getPropertyValue(key, defaultValue);
	}
}
