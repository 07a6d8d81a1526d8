// Stand-in for Jira's AbstractSearchRequestView: a view of a search's results.
package com.atlassian.jira.plugin.searchrequestview;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.plugin.JiraResourcedModuleDescriptor;

import java.io.Writer;

public abstract class AbstractSearchRequestView {
	protected JiraResourcedModuleDescriptor descriptor;

	public void init(JiraResourcedModuleDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public abstract void writeSearchResults(SearchRequest searchRequest, SearchRequestParams searchRequestParams, Writer writer);
}
