/*
 * Resource plan view on top of FilteredPlan. Its defaults select only the current user as assignee
 * and store ";-2;" as the project list, which makes FilteredPlan.buildQuery use the base query
 * until the list changes. They also hide columns and use consistency settings that include custom
 * fields, and the base standard issue type "3" is kept.
 */
package com.obvelin.jira.views;

import com.obvelin.jira.gantt.GanttContextStore;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.plugins.GanttSetting;
import com.obvelin.jira.plugins.GanttTaskBase;

public class ResourcePlan extends FilteredPlan {

	@Override
	public String getKey() {
		return ViewRegistry.RESOURCE_PLAN_KEY;
	}

	@Override
	public String getTitle() {
		return ViewRegistry.RESOURCE_PLAN_TITLE;
	}

	@Override
	public void applyDefaults(GanttTaskBase settings) {
		super.applyDefaults(settings);
		// The user key is wrapped in ';' to fit the delimited list format; a key k is stored as
		// ";k;".
		settings.setValue(GanttSetting.AssigneeId, ";" + JiraHelper2.getCurrentUserKey() + ";");
		settings.setValue(GanttSetting.ProjectsId, ";-2;");
		settings.setValue(GanttSetting.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Successors;Units;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;");
		settings.setValue(GanttSetting.ConsistenceChecking, GanttContextStore.allFieldSettingsWithCustom());
	}

	@Override
	public String getSetting(GanttSetting setting, String value) {
		if (setting == GanttSetting.HiddenColumnId) {
			return ";Rank;Priority;ParentKey;Successors;Units;Responsible;Resolution;";
		} else if (setting == GanttSetting.ConsistenceChecking) {
			return GanttContextStore.allFieldSettingsWithCustom();
		}
		return super.getSetting(setting, value);
	}

}
