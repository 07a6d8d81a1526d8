// Stand-in for Jira's AbstractJiraContextProvider: a context provider on the user and helper of the context.
package com.atlassian.jira.plugin.webfragment.contextproviders;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

import java.util.Map;

public abstract class AbstractJiraContextProvider {
	public Map getContextMap(Map<String, Object> context) {
		return getContextMap((User) context.get("user"), (JiraHelper) context.get("helper"));
	}

	public abstract Map getContextMap(User user, JiraHelper jiraHelper);
}
