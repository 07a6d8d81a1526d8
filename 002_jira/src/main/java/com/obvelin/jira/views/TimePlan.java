/*
 * Time plan view: its defaults assign the current user's key, hide a set of columns and use
 * consistency settings that include custom fields, keeping the base standard issue type "3".
 * getSetting returns a shorter hidden-column list and the same consistency value, and other
 * settings pass through unchanged.
 */
package com.obvelin.jira.views;

import com.obvelin.jira.gantt.GanttContextStore;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.plugins.GanttSetting;
import com.obvelin.jira.plugins.GanttTaskBase;

public class TimePlan extends ViewDefinition {

	@Override
	public String getKey() {
		return ViewRegistry.TIME_PLAN_KEY;
	}

	@Override
	public String getTitle() {
		return ViewRegistry.TIME_PLAN_TITLE;
	}

	@Override
	public void applyDefaults(GanttTaskBase settings) {
		super.applyDefaults(settings);
		settings.setValue(GanttSetting.AssigneeId, JiraHelper2.getCurrentUserKey());
		settings.setValue(GanttSetting.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Successors;PercentDone;Status;Resolution;Reporter;Versions;Components;Labels;Created;");
		settings.setValue(GanttSetting.ConsistenceChecking, GanttContextStore.allFieldSettingsWithCustom());
	}

	@Override
	public String getSetting(GanttSetting setting, String value) {
		if (setting == GanttSetting.HiddenColumnId) {
			// Leaves Sprint, Epic Link, Reporter, Versions, Components, Labels and Created
			// visible, which the defaults hide.
			return ";Rank;Priority;ParentKey;Successors;PercentDone;Status;Resolution;";
		} else if (setting == GanttSetting.ConsistenceChecking) {
			return GanttContextStore.allFieldSettingsWithCustom();
		}
		return super.getSetting(setting, value);
	}

}
