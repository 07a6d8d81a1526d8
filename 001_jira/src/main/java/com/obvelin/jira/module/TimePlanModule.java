package com.obvelin.jira.module;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.gantt.GanttStateManager;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.PluginSettingKey;

public class TimePlanModule extends ModuleBase {

	@Override
	public String getId() {
		return "p-pj";
	}

	@Override
	public String getLabel() {
		return JiraHelper2.getText2("gantt.module.project.timePlan.label");
	}

	@Override
	public void configure(GanttSettings settings) {
		super.configure(settings);
		// Unlike the other modules, the user key is stored here without ';' delimiters.
		settings.setValue(PluginSettingKey.AssigneeId,
				JiraHelper2.getCurrentUserKey());
		settings.setValue(PluginSettingKey.HiddenColumnId,
				";Rank;Sprint;Epic Link;Priority;ParentKey;Successors;PercentDone;Status;Resolution;Reporter;Versions;Components;Labels;Created;");
		settings.setValue(PluginSettingKey.ConsistenceChecking,
				GanttStateManager.defaultFeatureSettingsAk());
	}

	/**
	 * This fallback is shorter than configure's list. Sprint, Epic Link, Reporter, Versions,
	 * Components, Labels and Created stay visible.
	 */
	@Override
	public String getPropertyValue(PluginSettingKey key, String defaultValue) {
		if (key == PluginSettingKey.HiddenColumnId) {
			return ";Rank;Priority;ParentKey;Successors;PercentDone;Status;Resolution;";
		} else if (key == PluginSettingKey.ConsistenceChecking) {
			return GanttStateManager.defaultFeatureSettingsAk();
		}
		return super.getPropertyValue(key, defaultValue);
	}
}
