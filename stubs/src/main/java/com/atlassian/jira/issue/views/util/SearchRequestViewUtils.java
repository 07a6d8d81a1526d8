// Stand-in for Jira's SearchRequestViewUtils: the issue navigator link of a search.
package com.atlassian.jira.issue.views.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.search.SearchRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchRequestViewUtils {
	public static String getLink(SearchRequest searchRequest, String baseUrl, User user) {
		if (searchRequest.getId() != null) {
			return baseUrl + "/issues/?filter=" + searchRequest.getId();
		}
		try {
			return baseUrl + "/issues/?jql=" + URLEncoder.encode(searchRequest.getQuery().getQueryString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
