/*
 * Contract for accepting a wrapped user or a string key.
 */
package com.obvelin.jira.plugins;

public interface MenuChecker {

	boolean acceptsUser(com.obvelin.jira.data.Issue2 user);
	
	boolean acceptsKey(String key);

}
