/*
 * Resource tracking view on top of FilteredPlan, and the base for ResourcesGadget. Its defaults
 * store ";-2;" as the project list, so queries skip project narrowing until that list is changed.
 * They also hide columns including PercentDone and Status and replace the base standard issue type
 * with "1", while the assignee list is left as stored. getSetting supplies hidden-column and
 * consistency values.
 */
package com.obvelin.jira.views;

import com.obvelin.jira.gantt.GanttContextStore;
import com.obvelin.jira.plugins.GanttSetting;
import com.obvelin.jira.plugins.GanttTaskBase;

public class ResourceTracking extends FilteredPlan {

	@Override
	public String getKey() {
		return ViewRegistry.RESOURCE_TRACKING_KEY;
	}

	@Override
	public String getTitle() {
		return ViewRegistry.RESOURCE_TRACKING_TITLE;
	}

	@Override
	public void applyDefaults(GanttTaskBase settings) {
		super.applyDefaults(settings);
		settings.setValue(GanttSetting.ProjectsId, ";-2;");
		settings.setValue(GanttSetting.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Predecessors;Successors;PercentDone;Status;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;");
		settings.setValue(GanttSetting.ConsistenceChecking, GanttContextStore.allFieldSettings());
		settings.setValue(GanttSetting.DefaultStandardIssueType, "1");
		settings.setValue(GanttSetting.ShowEmptyGroupBy, GanttContextStore.noGroupSettings());
	}

	@Override
	public String getSetting(GanttSetting setting, String value) {
		if (setting == GanttSetting.HiddenColumnId) {
			// Shows Sprint, Epic Link, Reporter, Versions, Components, Labels and Created, which
			// the defaults hide.
			return ";Rank;Priority;ParentKey;Predecessors;Successors;PercentDone;Status;Responsible;Resolution;";
		} else if (setting == GanttSetting.ConsistenceChecking) {
			return GanttContextStore.allFieldSettings();
		}
		return super.getSetting(setting, value);
	}
}
