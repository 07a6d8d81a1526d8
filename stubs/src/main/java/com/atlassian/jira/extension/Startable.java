// Stand-in for Jira's Startable.
package com.atlassian.jira.extension;

public interface Startable {
	void start() throws Exception;
}
