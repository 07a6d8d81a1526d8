// Stand-in for Jira's SearchService.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.List;

public interface SearchService {
	ParseResult parseQuery(User searcher, String query);

	SearchResults search(User searcher, Query query, PagerFilter pager);

	class ParseResult {
		private final Query query;
		private final List<String> errors;

		public ParseResult(Query query, List<String> errors) {
			this.query = query;
			this.errors = errors;
		}

		public Query getQuery() {
			return query;
		}

		public List<String> getErrors() {
			return errors;
		}

		public boolean isValid() {
			return errors.isEmpty();
		}
	}
}
