/*
 * Context provider for the reporting tab panel: it binds the base project context to module id
 * "r-pj" and takes its page title from the localized reporting label text.
 */
package com.obvelin.jira.plugins.service.contextprovider;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.obvelin.jira.core.JiraHelper2;

public class ReporterTrackingContextProvider extends ProjectContextProvider {
	/***
	 * Constructor.
	 * 
	 * @param context The JiraAuthenticationContext
	 */
	public ReporterTrackingContextProvider(JiraAuthenticationContext context) {
		super(context);
	}

	public String getModuleId() {
		return "r-pj";
	}

    @Override
    public String getPageTitle() {
        return JiraHelper2.getText2("gantt.project-tabpanel.reporting.label");
    }
}
