package com.obvelin.jira.plugins;

import com.obvelin.jira.module.ModuleBase;

public class ProjectTimePlanItemCondition extends ProjectItemCondition {
	@Override
	ModuleBase getMenuItem() {
		// Gated by the timePlanModule settings and license.
		return ServiceRegistry.getInstance().getPlanModel().timePlanModule;
	}
}
