/*
 * Defines the progress tracking view: defaults that turn on the baseline, reset the assignee list
 * to its declared default and hide a set of columns, plus getSetting overrides for hidden columns
 * and consistency checking. Any other setting returns the caller's value through the base class.
 */
package com.obvelin.jira.views;

import com.obvelin.jira.gantt.GanttContextStore;
import com.obvelin.jira.plugins.GanttSetting;
import com.obvelin.jira.plugins.GanttTaskBase;

public class ProgressTracking extends ViewDefinition {

	@Override
	public String getKey() {
		return ViewRegistry.PROGRESS_TRACKING_KEY;
	}

	@Override
	public String getTitle() {
		return ViewRegistry.PROGRESS_TRACKING_TITLE;
	}

	@Override
	public void applyDefaults(GanttTaskBase settings) {
		// Runs first; its "3" standard issue type is overwritten with "1" below.
		super.applyDefaults(settings);
		settings.setValue(GanttSetting.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Predecessors;Successors;Units;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;");
		settings.setValue(GanttSetting.BaselineId, Boolean.TRUE.toString());
		settings.setValue(GanttSetting.AssigneeId, GanttSetting.AssigneeId.getDefaultValue());
		settings.setValue(GanttSetting.ConsistenceChecking, GanttContextStore.allFieldSettings());
		settings.setValue(GanttSetting.DefaultStandardIssueType, "1");
		settings.setValue(GanttSetting.ShowEmptyGroupBy, GanttContextStore.noGroupSettings());
	}

	@Override
	public String getSetting(GanttSetting setting, String value) {
		if (setting == GanttSetting.HiddenColumnId) {
			// Unlike the defaults, this list leaves Sprint, Epic Link, Reporter, Versions,
			// Components, Labels and Created visible.
			return ";Rank;Priority;ParentKey;Predecessors;Successors;Units;Responsible;Resolution;";
		} else if (setting == GanttSetting.ConsistenceChecking) {
			return GanttContextStore.allFieldSettings();
		}
		return super.getSetting(setting, value);
	}
}
