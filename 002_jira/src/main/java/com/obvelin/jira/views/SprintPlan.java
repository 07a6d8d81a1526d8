/*
 * Sprint plan view: its defaults select the current user as assignee, sort by Rank ascending with
 * sorting enabled, set the preset to fullAutoPreset and group by sprints. They also set a
 * hidden-column list and consistency settings that include custom fields. getSetting returns its
 * own hidden-column and consistency values.
 */
package com.obvelin.jira.views;

import com.obvelin.jira.gantt.GanttContextStore;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.plugins.GanttSetting;
import com.obvelin.jira.plugins.GanttTaskBase;

public class SprintPlan extends ViewDefinition {

	@Override
	public String getKey() {
		return ViewRegistry.SPRINT_PLAN_KEY;
	}

	@Override
	public String getTitle() {
		return ViewRegistry.SPRINT_PLAN_TITLE;
	}

	@Override
	public void applyDefaults(GanttTaskBase settings) {
		super.applyDefaults(settings);
		// Wrapped in ';' to fit the delimited list format.
		settings.setValue(GanttSetting.AssigneeId, ";" + JiraHelper2.getCurrentUserKey() + ";");
		// Rank stays visible here, while the getSetting list below hides Rank as well as every
		// column this list hides.
		settings.setValue(GanttSetting.HiddenColumnId,
				";Sprint;Epic Link;Priority;ParentKey;Successors;Predecessors;PercentDone;Status;Resolution;Reporter;Versions;Components;Labels;Created;");
		settings.setValue(GanttSetting.ConsistenceChecking, GanttContextStore.allFieldSettingsWithCustom());
		settings.setValue(GanttSetting.SortId, "Rank:ASC");
		settings.setValue(GanttSetting.SortingType, "enableSort");
		settings.setValue(GanttSetting.PresetViewId, "fullAutoPreset");
		settings.setValue(GanttSetting.GroupId, "gantt-group-sprints");
	}

	@Override
	public String getSetting(GanttSetting setting, String value) {
		if (setting == GanttSetting.HiddenColumnId) {
			return ";Rank;Sprint;Epic Link;Priority;ParentKey;Successors;Predecessors;PercentDone;Status;Resolution;Reporter;Versions;Components;Labels;Created;";
		} else if (setting == GanttSetting.ConsistenceChecking) {
			return GanttContextStore.allFieldSettingsWithCustom();
		}
		return super.getSetting(setting, value);
	}

}
