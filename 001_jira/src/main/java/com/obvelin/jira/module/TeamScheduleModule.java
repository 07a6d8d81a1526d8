/*
 * Team schedule module with id "p-ts" that inherits the user-scoped project filtering of
 * ResourceScheduleModule. configure sets the assignee to the current user key and the project
 * setting to ";-2;", and hides nearly every column and the projects. It also expands to the
 * group-by level, groups by schedule calendar and applies the none-group setting for empty groups.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.gantt.GanttStateManager;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.GanttSetting;

public class TeamScheduleModule extends ResourceScheduleModule {

	@Override
	public String getId() {
		return "p-ts";
	}

	@Override
	public String getLabel() {
		return JiraHelper2.getText2("gantt.module.teamSchedule.label");
	}

	@Override
	public void configure(GanttSettings settings) {
		super.configure(settings);
		// The key is wrapped in ';' the same way SprintPlanModule does it.
		settings.putSetting(GanttSetting.AssigneeId, ";"
				+ JiraHelper2.getCurrentUserKey() + ";");
		// ResourceScheduleModule.buildFilter uses the base filtering whenever the projects string
		// it reads contains "-2".
		settings.putSetting(GanttSetting.ProjectsId, ";-2;");
		settings.putSetting(GanttSetting.HiddenColumnId,
				";Tools;IssueKey;Duration;StartDate;EndDate;Predecessors;PercentDone;Status;Rank;Sprint;Epic Link;Priority;ParentKey;Successors;Units;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;");
		settings.putSetting(GanttSetting.ConsistenceChecking,
				GanttStateManager.defaultExtendedFeatureSettings());
		settings.putSetting(GanttSetting.ShowProjects, "false");
		settings.putSetting(GanttSetting.ExpandLevel, "groupby");
		settings.putSetting(GanttSetting.GroupId, "gantt-group-scheduleCalendar");
		settings.putSetting(GanttSetting.ShowEmptyGroupBy,
				GanttStateManager.noneGroupSettings());
	}

	@Override
	public String getPropertyValue(GanttSetting key, String defaultValue) {
		if (key == GanttSetting.HiddenColumnId) {
			// This property list leaves out Sprint and Epic Link, which configure hides.
			return ";Tools;IssueKey;Duration;StartDate;EndDate;Predecessors;PercentDone;Status;Rank;Priority;ParentKey;Successors;Units;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;";
		} else if (key == GanttSetting.ConsistenceChecking) {
			return GanttStateManager.defaultExtendedFeatureSettings();
		}
		return super.getPropertyValue(key, defaultValue);
	}
}
