/*
 * Context provider for the time planning tab panel: it binds the base project context to module id
 * "p-pj" and takes its page title from the localized time planning label.
 */
package com.obvelin.jira.plugins.service.contextprovider;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.obvelin.jira.core.JiraHelper2;

public class TimePlanContextProvider extends ProjectContextProvider {
	/***
	 * Constructor.
	 * 
	 * @param context The JiraAuthenticationContext
	 */
	public TimePlanContextProvider(JiraAuthenticationContext context) {
		super(context);
	}

	public String getModuleId() {
		return "p-pj";
	}

    @Override
    public String getPageTitle() {
        return JiraHelper2.getText2("gantt.project-tabpanel.timePlanning.label");
    }

}
