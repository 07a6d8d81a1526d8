// Stand-in for Jira's SearchRequestParams.
package com.atlassian.jira.plugin.searchrequestview;

public interface SearchRequestParams {
}
