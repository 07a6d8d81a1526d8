// Stand-in for Jira's Query: a search, as JQL text.
package com.atlassian.query;

public interface Query {
	String getQueryString();
}
