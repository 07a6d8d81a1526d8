package com.obvelin.jira.plugins;

import com.obvelin.jira.domain.UserContext;

/**
 * Matches either by a key string or by a UserContext.
 */
public interface IssueMatcher {

	public boolean matchesKey(String key);

	public boolean matches(UserContext issue);

}
