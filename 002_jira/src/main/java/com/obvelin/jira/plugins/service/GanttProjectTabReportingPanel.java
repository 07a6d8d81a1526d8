/*
 * Project tab panel that supplies the reporting module from the plugin's shared data loader.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.views.ViewDefinition;

public class GanttProjectTabReportingPanel extends AbstractProjectTabPanel {

	@Override
	ViewDefinition getModule() {
		// Looked up through the singleton context on every call instead of being stored here.
		return PluginContext.getInstance().getDataLoader().reportingModule;
	}

}
