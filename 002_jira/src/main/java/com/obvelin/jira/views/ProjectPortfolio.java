/*
 * Defines the project portfolio view, which stores the project list as its extra value. Its
 * defaults clear the project list, set the assignee list, hide columns and use consistency
 * settings that include custom fields. Because it sets no standard issue type, it keeps the base
 * "3". getSetting forces an empty project list and returns its own hidden-column and consistency
 * values.
 */
package com.obvelin.jira.views;

import com.obvelin.jira.gantt.GanttContextStore;
import com.obvelin.jira.plugins.GanttSetting;
import com.obvelin.jira.plugins.GanttTaskBase;

public class ProjectPortfolio extends ViewDefinition {

	@Override
	public String getKey() {
		return ViewRegistry.PROJECT_PORTFOLIO_KEY;
	}

	@Override
	public String getTitle() {
		return ViewRegistry.PROJECT_PORTFOLIO_TITLE;
	}

	@Override
	public void applyDefaults(GanttTaskBase settings) {
		super.applyDefaults(settings);
		settings.setValue(GanttSetting.ProjectsId, "");
		settings.setValue(GanttSetting.AssigneeId, ";-2;");
		settings.setValue(GanttSetting.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Successors;PercentDone;Status;Resolution;Reporter;Versions;Components;Labels;Created;");
		settings.setValue(GanttSetting.ConsistenceChecking, GanttContextStore.allFieldSettingsWithCustom());
	}

	@Override
	public Object getExtraValue(GanttTaskBase settings) {
		return settings.getValue(GanttSetting.ProjectsId, GanttSetting.ProjectsId.getDefaultValue());
	}

	@Override
	public void setExtraValue(GanttTaskBase settings, Object projectsValue) {
		settings.setValue(GanttSetting.ProjectsId, projectsValue.toString());
	}

	@Override
	public String getSetting(GanttSetting setting, String value) {
		if (setting == GanttSetting.ProjectsId) {
			return "";
		} else if (setting == GanttSetting.HiddenColumnId) {
			// Shows Sprint, Epic Link, Reporter, Versions, Components, Labels and Created, which
			// the defaults hide.
			return ";Rank;Priority;ParentKey;Successors;PercentDone;Status;Resolution;";
		} else if (setting == GanttSetting.ConsistenceChecking) {
			return GanttContextStore.allFieldSettingsWithCustom();
		}
		return super.getSetting(setting, value);
	}

}
