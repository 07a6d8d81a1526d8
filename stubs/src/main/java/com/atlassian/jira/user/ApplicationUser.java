// Stand-in for Jira's ApplicationUser.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public interface ApplicationUser {
	String getName();

	User getDirectoryUser();
}
