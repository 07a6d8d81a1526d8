/*
 * Context provider for the time tracking tab panel: it binds the base project context to module id
 * "t-pj" and takes its page title from the localized time tracking label.
 */
package com.obvelin.jira.plugins.service.contextprovider;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.obvelin.jira.core.JiraHelper2;

public class TimeTrackingContextProvider extends ProjectContextProvider {
	/***
	 * Constructor.
	 * 
	 * @param context The JiraAuthenticationContext
	 */
	public TimeTrackingContextProvider(JiraAuthenticationContext context) {
		super(context);
	}

	public String getModuleId() {
		return "t-pj";
	}

    @Override
    public String getPageTitle() {
        return JiraHelper2.getText2("gantt.project-tabpanel.timeTracking.label");
    }
}
