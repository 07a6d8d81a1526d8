// Stand-in for Jira's JiraServiceContextImpl.
package com.atlassian.jira.bc;

import com.atlassian.crowd.embedded.api.User;

public class JiraServiceContextImpl implements JiraServiceContext {
	private final User user;

	public JiraServiceContextImpl(User user) {
		this.user = user;
	}

	public User getLoggedInUser() {
		return user;
	}
}
