/*
 * Team schedule view on FilteredPlan. Its defaults select the current user and store ";-2;" as the
 * project list, so queries skip project narrowing until that list changes. They hide most grid
 * columns, including the issue key, dates and tools, hide projects, expand to the group-by level
 * and group by the schedule calendar. getSetting supplies its own hidden-column and consistency
 * values.
 */
package com.obvelin.jira.views;

import com.obvelin.jira.gantt.GanttContextStore;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.plugins.GanttSetting;
import com.obvelin.jira.plugins.GanttTaskBase;

public class TeamSchedule extends FilteredPlan {

	@Override
	public String getKey() {
		return ViewRegistry.TEAM_SCHEDULE_KEY;
	}

	@Override
	public String getTitle() {
		return ViewRegistry.TEAM_SCHEDULE_TITLE;
	}

	@Override
	public void applyDefaults(GanttTaskBase settings) {
		super.applyDefaults(settings);
		settings.setValue(GanttSetting.AssigneeId, ";" + JiraHelper2.getCurrentUserKey() + ";");
		settings.setValue(GanttSetting.ProjectsId, ";-2;");
		// The getSetting list below is this one minus Sprint and Epic Link.
		settings.setValue(GanttSetting.HiddenColumnId,
				";Tools;IssueKey;Duration;StartDate;EndDate;Predecessors;PercentDone;Status;Rank;Sprint;Epic Link;Priority;ParentKey;Successors;Units;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;");
		settings.setValue(GanttSetting.ConsistenceChecking, GanttContextStore.allFieldSettingsWithCustom());
		settings.setValue(GanttSetting.ShowProjects, Boolean.FALSE.toString());
		settings.setValue(GanttSetting.ExpandLevel, "groupby");
		settings.setValue(GanttSetting.GroupId, "gantt-group-scheduleCalendar");
		// Uses defaultGroupNoneSettings where several other views use noGroupSettings.
		settings.setValue(GanttSetting.ShowEmptyGroupBy, GanttContextStore.defaultGroupNoneSettings());
	}

	@Override
	public String getSetting(GanttSetting setting, String value) {
		if (setting == GanttSetting.HiddenColumnId) {
			return ";Tools;IssueKey;Duration;StartDate;EndDate;Predecessors;PercentDone;Status;Rank;Priority;ParentKey;Successors;Units;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;";
		} else if (setting == GanttSetting.ConsistenceChecking) {
			return GanttContextStore.allFieldSettingsWithCustom();
		}
		return super.getSetting(setting, value);
	}

}
