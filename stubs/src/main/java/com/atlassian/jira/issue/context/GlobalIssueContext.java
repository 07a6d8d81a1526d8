// Stand-in for Jira's GlobalIssueContext: the context of a field that applies everywhere.
package com.atlassian.jira.issue.context;

public class GlobalIssueContext {
	private static final GlobalIssueContext INSTANCE = new GlobalIssueContext();

	public static GlobalIssueContext getInstance() {
		return INSTANCE;
	}
}
