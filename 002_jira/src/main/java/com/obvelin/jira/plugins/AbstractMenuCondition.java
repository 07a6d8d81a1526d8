/*
 * Base for menu-visibility conditions. The platform calls shouldDisplay with a user and a helper.
 * That call resolves the user to a UserContext through ProjectContextFactory and hands it to the
 * subclass's single-argument check, ignoring the helper.
 */
package com.obvelin.jira.plugins;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractJiraCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.obvelin.jira.RuntimeMarker;
import com.obvelin.jira.domain.UserContext;
import com.obvelin.jira.domain.context.ProjectContextFactory;

@RuntimeMarker
public abstract class AbstractMenuCondition extends AbstractJiraCondition {
	public boolean shouldDisplay(User user, JiraHelper helper) {
		return shouldDisplay(ProjectContextFactory.getInstance().getUserContext(user));
	}
	
	abstract boolean shouldDisplay(UserContext user);
}
