package com.obvelin.jira.plugins;

import com.obvelin.jira.module.ModuleBase;

public class ProjectReporterItemCondition extends ProjectItemCondition {

	@Override
	ModuleBase getMenuItem() {
		// Gated by the reporterTrackingModule settings and license.
		return ServiceRegistry.getInstance().getPlanModel().reporterTrackingModule;
	}

}
