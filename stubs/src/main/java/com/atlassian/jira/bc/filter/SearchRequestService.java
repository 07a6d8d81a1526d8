// Stand-in for Jira's SearchRequestService: saved filters.
package com.atlassian.jira.bc.filter;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;

import java.util.Collection;

public interface SearchRequestService {
	SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId);

	Collection<SearchRequest> getOwnedFilters(User user);
}
