// Stand-in for Jira's CommentsFieldSearchConstants.
package com.atlassian.jira.issue.search.constants;

public class CommentsFieldSearchConstants {
	public String getFieldId() {
		return "comment";
	}
}
