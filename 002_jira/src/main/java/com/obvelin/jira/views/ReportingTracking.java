/*
 * Reporting tracking view with the same defaults and getSetting overrides as ReporterTracking. It
 * derives from ViewDefinition directly, so its query always uses the base assignee filtering with
 * no project narrowing. It also reports itself as cross-project.
 */
package com.obvelin.jira.views;

import com.obvelin.jira.gantt.GanttContextStore;
import com.obvelin.jira.plugins.GanttSetting;
import com.obvelin.jira.plugins.GanttTaskBase;

public class ReportingTracking extends ViewDefinition {

	@Override
	public String getKey() {
		return ViewRegistry.REPORTING_TRACKING_KEY;
	}

	@Override
	public String getTitle() {
		return ViewRegistry.REPORTING_TRACKING_TITLE;
	}

	@Override
	public void applyDefaults(GanttTaskBase settings) {
		// The base sets standard issue type "3", which is replaced with "1" below.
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
	public boolean isCrossProject() {
		return true;
	}

	@Override
	public String getSetting(GanttSetting setting, String value) {
		if (setting == GanttSetting.HiddenColumnId) {
			// Leaves Sprint, Epic Link, Reporter, Versions, Components, Labels and Created
			// visible, unlike the defaults above.
			return ";Rank;Priority;ParentKey;Predecessors;Successors;Durations;StartDate;Units;Responsible;Resolution;";
		} else if (setting == GanttSetting.ConsistenceChecking) {
			return GanttContextStore.allFieldSettings();
		}
		return super.getSetting(setting, value);
	}
}
