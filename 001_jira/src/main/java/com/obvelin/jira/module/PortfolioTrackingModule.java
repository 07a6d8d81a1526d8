/*
 * Portfolio tracking module. configure writes its defaults over the base ones, and loadValue and
 * storeValue read and write the selected projects as the ProjectsId string. getPropertyValue
 * overrides the base fallbacks for three settings.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.gantt.GanttStateManager;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.GanttSetting;

public class PortfolioTrackingModule extends ModuleBase {

	@Override
	public String getId() {
		return ModuleRegistry.PORTFOLIO_TRACKING;
	}

	@Override
	public String getLabel() {
		return JiraHelper2.getText2("gantt.module.portfolioTracking.label");
	}

	@Override
	public void configure(GanttSettings properties) {
		super.configure(properties);
		// No projects are preselected, and the assignee list holds the single entry -2 between ";"
		// delimiters.
		properties.putSetting(GanttSetting.ProjectsId, "");
		properties.putSetting(GanttSetting.AssigneeId, ";-2;");
		// The pieces join into one ";"-separated list of column names that starts and ends with
		// ";".
		properties.putSetting(GanttSetting.HiddenColumnId, ";Rank;" + "Sprint;Epic Link;" + "Priority;ParentKey;Predecessors;Successors;StartDate;"
				+ "Units;" + "Responsible;" + "Resolution;" + "Reporter;" + "Versions;Components;Labels;" + "Created;");
		properties.putSetting(GanttSetting.ConsistenceChecking, GanttStateManager.defaultFeatureSettings());

		properties.putSetting(GanttSetting.DefaultStandardIssueType, "1");
		properties.putSetting(GanttSetting.ShowEmptyGroupBy, GanttStateManager.allGroupsOffSettings());
	}

	@Override
	public Object loadValue(GanttSettings properties) {
		return properties.getSettingValue(GanttSetting.ProjectsId, GanttSetting.ProjectsId.getDefaultValue());
	}

	@Override
	public void storeValue(GanttSettings properties, Object value) {
		// value must be non-null because toString is called on it, and any object is stored in its
		// string form.
		properties.putSetting(GanttSetting.ProjectsId, value.toString());
	}

	@Override
	public String getPropertyValue(GanttSetting id, String defVal) {
		// ProjectsId always falls back to an empty string, whatever defVal is.
		if (id == GanttSetting.ProjectsId) {
			return "";
		}
		if (id == GanttSetting.HiddenColumnId) {
			// This fallback leaves Sprint, Epic Link, Reporter, Versions, Components, Labels and
			// Created out of the hidden list that configure sets.
			return ";Rank;" + "Priority;ParentKey;" + "Predecessors;Successors;StartDate;Units;" + "Responsible;" + "Resolution;";
		} else if (id == GanttSetting.ConsistenceChecking) {
			return GanttStateManager.defaultFeatureSettings();
		}
		return super.getPropertyValue(id, defVal);
	}
}
