// Stand-in for Jira's Avatar.
package com.atlassian.jira.avatar;

public interface Avatar {
	Long getId();

	String getFileName();
}
