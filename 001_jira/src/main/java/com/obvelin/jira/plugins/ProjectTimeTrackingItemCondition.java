package com.obvelin.jira.plugins;

import com.obvelin.jira.module.ModuleBase;

public class ProjectTimeTrackingItemCondition extends ProjectItemCondition {

	@Override
	ModuleBase getMenuItem() {
		// Gated by the trackingReportModule settings and license.
		ModuleBase itemCondition = ServiceRegistry.getInstance().getPlanModel().trackingReportModule;
		return itemCondition;
	}

}
