package com.obvelin.jira.module;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.gantt.GanttStateManager;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.PluginSettingKey;

/**
 * Resource plan view, scoped by default to the current user's assignments.
 */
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
		// List settings use the ";a;b;" form, so a single user key is still wrapped in semicolons.
		properties.setProperty(PluginSettingKey.AssigneeId, ";" + JiraHelper2.getCurrentUserKey() + ";");
		properties.setProperty(PluginSettingKey.ProjectsId, ";-2;");
		properties.setProperty(PluginSettingKey.HiddenColumnId, ";Rank;" + "Sprint;Epic Link;" + "Priority;ParentKey;Successors;" + "Units;" + "Responsible;"
				+ "Resolution;" + "Reporter;" + "Versions;Components;Labels;" + "Created;");
		properties.setProperty(PluginSettingKey.ConsistenceChecking, GanttStateManager.defaultFeatureSettingsAk());
	}

	@Override
	public String getPropertyValue(PluginSettingKey id, String defVal) {
		// Returns a shorter hidden-column list than configure writes, so Sprint, Epic Link,
		// Reporter, Versions, Components, Labels and Created stay visible on this path.
		if (id == PluginSettingKey.HiddenColumnId) {
			return ";Rank;" + "Priority;ParentKey;Successors;" + "Units;" + "Responsible;" + "Resolution;";
		} else if (id == PluginSettingKey.ConsistenceChecking) {
			return GanttStateManager.defaultFeatureSettingsAk();
		}
		return super.getPropertyValue(id, defVal);
	}
}
