/*
 * Context provider for the sprint planning tab panel: it binds the base project context to module
 * id "p-sp" and takes its page title from the localized sprint planning label.
 */
package com.obvelin.jira.plugins.service.contextprovider;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.obvelin.jira.core.JiraHelper2;

public class SprintPlanContextProvider extends ProjectContextProvider {
	/***
	 * Constructor.
	 *
	 * @param context The JiraAuthenticationContext
	 */
	public SprintPlanContextProvider(JiraAuthenticationContext context) {
		super(context);
	}

    @Override
    public String getModuleId() {
        return "p-sp";
    }

    @Override
    public String getPageTitle() {
        return JiraHelper2.getText2("gantt.project-tabpanel.sprintPlanning.label");
    }
}
