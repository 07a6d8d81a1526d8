// Stand-in for Jira's JiraResourcedModuleDescriptor: the host renders a module's Velocity views.
package com.atlassian.jira.plugin;

import java.util.Map;

public abstract class JiraResourcedModuleDescriptor {
	public abstract String getHtml(String resourceName, Map<String, ?> params);
}
