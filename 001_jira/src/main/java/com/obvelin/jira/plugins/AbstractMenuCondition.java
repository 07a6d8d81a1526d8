/*
 * Base for menu web conditions. Jira's user-and-helper check becomes one check on the wrapped
 * current user, and each subclass decides that check.
 */
package com.obvelin.jira.plugins;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractJiraCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.obvelin.jira.RuntimeMarker;

@RuntimeMarker
public abstract class AbstractMenuCondition extends AbstractJiraCondition {

	public boolean shouldDisplay(User user, JiraHelper jiraHelper) {
		// The JiraHelper is dropped here, so subclasses see only the wrapped user.
		return shouldDisplay(com.obvelin.jira.adapter.WrapperFactory.getInstance().wrapUser(user));
	}

	abstract boolean shouldDisplay(com.obvelin.jira.data.Issue2 user2);
}
