/*
 * Project tab panel whose view is the Gantt module held by the plugin's data loader.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.views.ViewDefinition;

public class GanttProjectTabPanel extends AbstractProjectTabPanel {
	@Override
	public ViewDefinition getModule() {
		// Read through the shared singleton context on each call, so this panel keeps no field of
		// its own.
		return PluginContext.getInstance().getDataLoader().ganttModule;
	}
}
