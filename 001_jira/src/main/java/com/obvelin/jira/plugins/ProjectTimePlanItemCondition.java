package com.obvelin.jira.plugins;

import com.obvelin.jira.module.ModuleBase;

public class ProjectTimePlanItemCondition extends ProjectItemCondition {
	@Override
	ModuleBase getMenuItem() {
		// Gated by the timePlanModule settings and license.
		ModuleBase itemCondition = ServiceRegistry.getInstance().getPlanModel().timePlanModule;
		return itemCondition;
	}
}
