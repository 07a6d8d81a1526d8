package com.obvelin.jira.plugins;

import com.obvelin.jira.module.ModuleBase;

public class ProjectTimeTrackingItemCondition extends ProjectItemCondition {

	@Override
	ModuleBase getMenuItem() {
		// Gated by the timeTrackingModule settings and license.
		return ServiceRegistry.getInstance().getPlanModel().timeTrackingModule;
	}

}
