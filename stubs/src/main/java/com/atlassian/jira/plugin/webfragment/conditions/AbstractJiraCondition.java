// Stand-in for Jira's AbstractJiraCondition: a web condition on the user and helper of the context.
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

public abstract class AbstractJiraCondition implements Condition {
	public void init(Map<String, String> params) {
	}

	public boolean shouldDisplay(Map<String, Object> context) {
		return shouldDisplay((User) context.get("user"), (JiraHelper) context.get("helper"));
	}

	public abstract boolean shouldDisplay(User user, JiraHelper jiraHelper);
}
