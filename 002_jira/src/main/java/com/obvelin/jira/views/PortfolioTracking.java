/*
 * Defines the portfolio tracking view, whose extra value is the stored project list. applyDefaults
 * runs the base defaults first and then overwrites the project and assignee lists, hidden columns,
 * consistency checking, standard issue type and empty group-by settings. getSetting replaces the
 * project list with an empty string and supplies its own hidden-column and consistency values.
 */
package com.obvelin.jira.views;

import com.obvelin.jira.gantt.GanttContextStore;
import com.obvelin.jira.plugins.GanttSetting;
import com.obvelin.jira.plugins.GanttTaskBase;

public class PortfolioTracking extends ViewDefinition {

	@Override
	public String getKey() {
		return ViewRegistry.PORTFOLIO_TRACKING_KEY;
	}

	@Override
	public String getTitle() {
		return ViewRegistry.PORTFOLIO_TRACKING_TITLE;
	}

	@Override
	public void applyDefaults(GanttTaskBase settings) {
		// Called first so that the base "3" standard issue type is replaced by "1" below.
		super.applyDefaults(settings);
		settings.setValue(GanttSetting.ProjectsId, "");
		settings.setValue(GanttSetting.AssigneeId, ";-2;");
		settings.setValue(GanttSetting.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Predecessors;Successors;StartDate;Units;Responsible;Resolution;Reporter;Versions;Components;Labels;Created;");
		settings.setValue(GanttSetting.ConsistenceChecking, GanttContextStore.allFieldSettings());
		settings.setValue(GanttSetting.DefaultStandardIssueType, "1");
		settings.setValue(GanttSetting.ShowEmptyGroupBy, GanttContextStore.noGroupSettings());
	}

	@Override
	public Object getExtraValue(GanttTaskBase settings) {
		return settings.getValue(GanttSetting.ProjectsId, GanttSetting.ProjectsId.getDefaultValue());
	}

	@Override
	public void setExtraValue(GanttTaskBase settings, Object projectsValue) {
		// A null value throws NullPointerException from toString.
		settings.setValue(GanttSetting.ProjectsId, projectsValue.toString());
	}

	@Override
	public String getSetting(GanttSetting setting, String value) {
		if (setting == GanttSetting.ProjectsId) {
			return "";
		} else if (setting == GanttSetting.HiddenColumnId) {
			return ";Rank;Priority;ParentKey;Predecessors;Successors;StartDate;Units;Responsible;Resolution;";
		} else if (setting == GanttSetting.ConsistenceChecking) {
			return GanttContextStore.allFieldSettings();
		}
		return super.getSetting(setting, value);
	}

}
