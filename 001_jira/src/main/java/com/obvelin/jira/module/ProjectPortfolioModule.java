/*
 * Project portfolio module with id "p-pf". configure adds an empty project list, the assignee
 * value ";-2;", hidden columns and the extended feature settings on top of the base defaults.
 * loadValue and storeValue map the module's value onto the ProjectsId setting. getPropertyValue
 * returns fixed values for the project list, the hidden columns and the consistency checking, and
 * passes other keys to the base.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.gantt.GanttStateManager;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.GanttSetting;

public class ProjectPortfolioModule extends ModuleBase {

	@Override
	public String getId() {
		return "p-pf";
	}

	@Override
	public String getLabel() {
		return JiraHelper2.getText2("gantt.module.projectPortfolio.label");
	}

	@Override
	public void configure(GanttSettings settings) {
		super.configure(settings);
		settings.putSetting(GanttSetting.ProjectsId, "");
		settings.putSetting(GanttSetting.AssigneeId, ";-2;");
		settings.putSetting(GanttSetting.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Successors;PercentDone;Status;Resolution;Reporter;Versions;Components;Labels;Created;");
		settings.putSetting(GanttSetting.ConsistenceChecking,
				GanttStateManager.defaultExtendedFeatureSettings());
	}

	@Override
	public Object loadValue(GanttSettings settings) {
		// Returns the stored project id list, or ProjectsId's default when it is unset.
		return settings.getSettingValue(GanttSetting.ProjectsId,
				GanttSetting.ProjectsId.getDefaultValue());
	}

	@Override
	public void storeValue(GanttSettings settings, Object value) {
		// value must not be null, because its toString is what gets stored.
		settings.putSetting(GanttSetting.ProjectsId, value.toString());
	}

	@Override
	public String getPropertyValue(GanttSetting key, String defaultValue) {
		if (key == GanttSetting.ProjectsId) {
			return "";
		} else if (key == GanttSetting.HiddenColumnId) {
			// This hidden-column list is shorter than the one configure seeds: Sprint, Epic Link
			// and the fields from Reporter onward are not hidden here.
			return ";Rank;Priority;ParentKey;Successors;PercentDone;Status;Resolution;";
		} else if (key == GanttSetting.ConsistenceChecking) {
			return GanttStateManager.defaultExtendedFeatureSettings();
		}
		return super.getPropertyValue(key, defaultValue);
	}
}
