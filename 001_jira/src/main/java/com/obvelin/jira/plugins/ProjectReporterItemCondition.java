package com.obvelin.jira.plugins;

import com.obvelin.jira.module.ModuleBase;

public class ProjectReporterItemCondition extends ProjectItemCondition {

	@Override
	ModuleBase getMenuItem() {
		// Gated by the projectPlanModule settings and license.
		ModuleBase itemCondition = ServiceRegistry.getInstance().getPlanModel().projectPlanModule;
		return itemCondition;
	}

}
