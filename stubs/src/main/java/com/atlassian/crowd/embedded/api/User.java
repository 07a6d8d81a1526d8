// Stand-in for Crowd's User, the directory user Jira 6 hands to plugins.
package com.atlassian.crowd.embedded.api;

public interface User {
	String getName();

	String getDisplayName();

	String getEmailAddress();
}
