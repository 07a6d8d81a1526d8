/*
 * Project tab panel that supplies the tracking module from the plugin's shared data loader.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.views.ViewDefinition;

public class GanttProjectTabTrackingPanel extends AbstractProjectTabPanel {

	@Override
	ViewDefinition getModule() {
		// Fetched through the singleton context each time, and the loader's field is returned as
		// is.
		return PluginContext.getInstance().getDataLoader().trackingModule;
	}

}
