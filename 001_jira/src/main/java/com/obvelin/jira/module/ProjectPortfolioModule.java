package com.obvelin.jira.module;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.gantt.GanttStateManager;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.PluginSettingKey;

/**
 * Project portfolio module. The project list starts empty, and loadValue and storeValue exchange
 * the ProjectsId setting.
 */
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
		settings.setValue(PluginSettingKey.ProjectsId, "");
		settings.setValue(PluginSettingKey.AssigneeId, ";-2;");
		settings.setValue(PluginSettingKey.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Successors;PercentDone;Status;Resolution;Reporter;Versions;Components;Labels;Created;");
		settings.setValue(PluginSettingKey.ConsistenceChecking,
				GanttStateManager.defaultFeatureSettingsAk());
	}

	@Override
	public Object loadValue(GanttSettings settings) {
		return settings.getValue(PluginSettingKey.ProjectsId,
				PluginSettingKey.ProjectsId.getDefaultValue());
	}

	/**
	 * value must be non-null, because toString is called directly.
	 */
	@Override
	public void storeValue(GanttSettings settings, Object value) {
		settings.setValue(PluginSettingKey.ProjectsId, value.toString());
	}

	/**
	 * The ProjectsId fallback is "", not the setting's own default that loadValue uses.
	 */
	@Override
	public String getPropertyValue(PluginSettingKey key, String defaultValue) {
		if (key == PluginSettingKey.ProjectsId) {
			return "";
		} else if (key == PluginSettingKey.HiddenColumnId) {
			return ";Rank;Priority;ParentKey;Successors;PercentDone;Status;Resolution;";
		} else if (key == PluginSettingKey.ConsistenceChecking) {
			return GanttStateManager.defaultFeatureSettingsAk();
		}
		return super.getPropertyValue(key, defaultValue);
	}
}
