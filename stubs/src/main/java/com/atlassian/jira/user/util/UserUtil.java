// Stand-in for Jira's UserUtil.
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;

import java.util.SortedSet;

public interface UserUtil {
	boolean userExists(String userName);

	SortedSet<String> getGroupNamesForUser(String userName);

	User getUser(String userName);

	ApplicationUser getUserByKey(String userKey);

	ApplicationUser getUserByName(String userName);
}
