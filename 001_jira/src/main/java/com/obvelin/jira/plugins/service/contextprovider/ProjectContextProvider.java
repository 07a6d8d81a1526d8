/*
 * Builds the Velocity context for a project tab panel: it takes the default context and adds
 * system data for one module, project key and page title. Subclasses pick the module by returning
 * its id from getModuleId, which getModule looks up in the plan model held by the ServiceRegistry
 * singleton, and supply the page title.
 */
package com.obvelin.jira.plugins.service.contextprovider;

import com.atlassian.jira.plugin.webfragment.contextproviders.DefaultVelocityContextProvider;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.service.gantt.SystemDataBuilder;

import java.util.Map;

public abstract class ProjectContextProvider extends DefaultVelocityContextProvider {

	public ProjectContextProvider(JiraAuthenticationContext context) {
		super(context);
	}

	@SuppressWarnings("rawtypes")
	public Map<String, Object> getContextMap(Map<String, Object> ignoredContext) {
		Map<String, Object> context = super.getContextMap(ignoredContext);
		// An absent projectKey leaves the empty string; a present value is turned into text by
		// concatenation, so a null value becomes "null".
		String projectKey = "";
		if (context.containsKey("projectKey")) {
			projectKey = "" + context.get("projectKey");
		}

		// putAll replaces any default entries that share a key with the system data.
		context.putAll(SystemDataBuilder.buildSystemData(getModule(), projectKey, getPageTitle()));
		return context;
	}

	public ModuleBase getModule() {
		return ServiceRegistry.getInstance().getPlanModel().getModule(getModuleId());
	}

	public abstract String getModuleId();

	public abstract String getPageTitle();
}
