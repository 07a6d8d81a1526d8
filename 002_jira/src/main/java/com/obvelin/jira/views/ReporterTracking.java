/*
 * Reporter tracking view built on FilteredPlan, so its query follows the project filter while it
 * reports itself as cross-project. Its defaults hide columns, set the assignee list, turn on the
 * baseline and replace the base standard issue type "3" with "1". It sets no project list, so the
 * filter reads whatever list is stored. getSetting supplies hidden-column and consistency values.
 */
package com.obvelin.jira.views;

import com.obvelin.jira.gantt.GanttContextStore;
import com.obvelin.jira.plugins.GanttSetting;
import com.obvelin.jira.plugins.GanttTaskBase;

public class ReporterTracking extends FilteredPlan {

	@Override
	public String getKey() {
		return ViewRegistry.REPORTER_TRACKING_KEY;
	}

	@Override
	public String getTitle() {
		return ViewRegistry.REPORTER_TRACKING_TITLE;
	}

	@Override
	public void applyDefaults(GanttTaskBase settings) {
		super.applyDefaults(settings);
		settings.setValue(GanttSetting.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Predecessors;Successors;Durations;StartDate;Units;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;");
		settings.setValue(GanttSetting.AssigneeId, ";-2;");
		settings.setValue(GanttSetting.BaselineId, Boolean.TRUE.toString());
		settings.setValue(GanttSetting.ConsistenceChecking, GanttContextStore.allFieldSettings());
		settings.setValue(GanttSetting.DefaultStandardIssueType, "1");
		settings.setValue(GanttSetting.ShowEmptyGroupBy, GanttContextStore.noGroupSettings());
	}

	@Override
	public String getSetting(GanttSetting setting, String value) {
		if (setting == GanttSetting.HiddenColumnId) {
			// Differs from the default list by leaving Sprint, Epic Link, Reporter, Versions,
			// Components, Labels and Created visible.
			return ";Rank;Priority;ParentKey;Predecessors;Successors;Durations;StartDate;Units;Responsible;Resolution;";
		} else if (setting == GanttSetting.ConsistenceChecking) {
			return GanttContextStore.allFieldSettings();
		}
		return super.getSetting(setting, value);
	}

	@Override
	public boolean isCrossProject() {
		return true;
	}
}
