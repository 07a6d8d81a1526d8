/*
 * Resource plan module. configure layers its defaults over ResourceScheduleModule's, filtering on
 * the current user as assignee and using the extended feature settings. getPropertyValue overrides
 * the fallbacks for hidden columns and consistency checking.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.gantt.GanttStateManager;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.GanttSetting;

public class ResourcePlanModule extends ResourceScheduleModule {
	@Override
	public String getId() {
		return ModuleRegistry.RESOURCE_PLAN;
	}

	@Override
	public String getLabel() {
		return JiraHelper2.getText2("gantt.module.resourcePlan.label");
	}

	@Override
	public void configure(GanttSettings properties) {
		super.configure(properties);
		// Wraps the current user key in delimiters, so key u1 gives ";u1;". The project list gets
		// the -2 entry that portfolio tracking puts on assignees.
		properties.putSetting(GanttSetting.AssigneeId, ";" + JiraHelper2.getCurrentUserKey() + ";");
		properties.putSetting(GanttSetting.ProjectsId, ";-2;");
		properties.putSetting(GanttSetting.HiddenColumnId, ";Rank;" + "Sprint;Epic Link;" + "Priority;ParentKey;Successors;" + "Units;" + "Responsible;"
				+ "Resolution;" + "Reporter;" + "Versions;Components;Labels;" + "Created;");
		properties.putSetting(GanttSetting.ConsistenceChecking, GanttStateManager.defaultExtendedFeatureSettings());
	}

	@Override
	public String getPropertyValue(GanttSetting id, String defVal) {
		if (id == GanttSetting.HiddenColumnId) {
			// Shorter than the configured list, because Sprint, Epic Link, Reporter, Versions,
			// Components, Labels and Created are left out.
			return ";Rank;" + "Priority;ParentKey;Successors;" + "Units;" + "Responsible;" + "Resolution;";
		} else if (id == GanttSetting.ConsistenceChecking) {
			return GanttStateManager.defaultExtendedFeatureSettings();
		}
		return super.getPropertyValue(id, defVal);
	}
}
