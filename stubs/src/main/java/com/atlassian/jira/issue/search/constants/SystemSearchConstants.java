// Stand-in for Jira's SystemSearchConstants.
package com.atlassian.jira.issue.search.constants;

public class SystemSearchConstants {
	private static final CommentsFieldSearchConstants COMMENTS = new CommentsFieldSearchConstants();

	public static CommentsFieldSearchConstants forComments() {
		return COMMENTS;
	}
}
