package com.obvelin.jira.plugins;

import com.obvelin.jira.data.Issue2;

/**
 * Matches either by a key string or by an Issue2.
 */
public interface IssueMatcher {

	public boolean matchesKey(String key);

	public boolean matches(Issue2 issue);

}
