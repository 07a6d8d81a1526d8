// Stand-in for Jira's SearchProvider.
package com.atlassian.jira.issue.search;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import org.apache.lucene.search.Collector;

public interface SearchProvider {
	void search(Query query, User searcher, Collector collector, org.apache.lucene.search.Query andQuery);

	void searchAndSort(Query query, User searcher, Collector collector, PagerFilter pagerFilter);

	long searchCount(Query query, User searcher);

	void searchOverrideSecurity(Query query, User searcher, Collector collector);
}
