// Stand-in for Jira's JiraAuthenticationContext: the user logged in for the current request.
package com.atlassian.jira.security;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.util.I18nHelper;

public interface JiraAuthenticationContext {
	User getLoggedInUser();

	void setLoggedInUser(User user);

	I18nHelper getI18nHelper();
}
