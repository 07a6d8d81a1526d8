// Stand-in for Jira's GenericProjectTabPanel: a project tab rendered from its module's "view" template.
package com.atlassian.jira.plugin.projectpanel.impl;

import com.atlassian.jira.plugin.JiraResourcedModuleDescriptor;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;

public class GenericProjectTabPanel {
	protected final JiraAuthenticationContext authenticationContext;
	protected JiraResourcedModuleDescriptor descriptor;

	public GenericProjectTabPanel(JiraAuthenticationContext authenticationContext) {
		this.authenticationContext = authenticationContext;
	}

	public void init(JiraResourcedModuleDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	/**
	 * Ignores the context and passes no parameters; Jira's panel builds view parameters from it.
	 */
	public String getHtml(BrowseContext ctx) {
		return descriptor.getHtml("view", new java.util.HashMap<String, Object>());
	}

	public boolean showPanel(BrowseContext ctx) {
		return true;
	}
}
