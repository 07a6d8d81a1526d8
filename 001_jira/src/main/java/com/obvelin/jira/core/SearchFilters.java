/*
 * Reads JIRA saved filters through SearchRequestService and runs JQL searches through
 * SearchService for a user held as Issue2, which is adapted to a Crowd User for the service calls.
 * Owned filters are listed first. Each one is then fetched again with a service context to decide
 * whether it has share permissions, and the rows come back as a JSON array string with id,
 * HTML-escaped name, isShared and owner. searchIssues parses the JQL first, searches only when the
 * parse is valid, and wraps the hits with WrapperFactory.
 */
package com.obvelin.jira.core;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.ScheduleException;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.adapter.WrapperFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class SearchFilters {

	private static Collection<SearchRequest> getOwnedFilters(final Issue2 user) {
		final SearchRequestService service = getSearchRequestService();
		// When isSubtask() is true for the user object, no service call is made and an empty list
		// is returned, which becomes an empty JSON array downstream.
		if (user.isSubtask()) {
			return Collections.emptyList();
		}
		return service.getOwnedFilters((User) user.adapt(User.class));
	}

	private static String toFiltersJson(Collection<SearchRequest> filters) {
		final JSONArray list = new JSONArray();
		final Issue2 user = JiraHelper2.getCurrentUserHolder();
		for (final SearchRequest request : filters) {
			final JSONObject row = new JSONObject();
			row.put("id", request.getId());
			// Only the name is HTML-escaped; the owner user name is put in as the service returns
			// it.
			row.put("name", GanttJson.escapeHtml(request.getName()));
			// Each row costs a second filter lookup, made with the current user's service context
			// rather than with the user whose filters are being listed.
			row.put("isShared", isFilterShared(request.getId(), user));
			row.put("owner", request.getOwnerUserName());
			list.add(row);
		}
		return list.toString();
	}

	/**
	 * Find filters owned by the given user.
	 * 
	 * @param user
	 * @return JSON array of the filters
	 */
	public static String getOwnedFiltersJson(final Issue2 user) {
		Collection<SearchRequest> filters = getOwnedFilters(user);
		return toFiltersJson(filters);
	}

	public static String getCurrentUserFiltersJson() {
		final JSONArray list = new JSONArray();
		final List<String> ids = new ArrayList<String>();
		final Issue2 user = JiraHelper2.getCurrentUserHolder();
		Collection<SearchRequest> filters = getOwnedFilters(user);
		for (final SearchRequest request : filters) {
			final JSONObject row = new JSONObject();
			row.put("id", request.getId());
			row.put("name", GanttJson.escapeHtml(request.getName()));
			row.put("isShared", isFilterShared(request.getId(), user));
			row.put("owner", request.getOwnerUserName());
			ids.add(request.getId() + "");
			list.add(row);
		}
		return list.toString();
	}

	/**
	 * A filter counts as shared when it has a non-empty permission set; a filter that can't be
	 * found, or one with null permissions, yields false.
	 */
	private static boolean isFilterShared(Long id, Issue2 user) {
		SearchRequest request = getFilter(id, user);
		if (request != null) {
			SharedEntity.SharePermissions pre = request.getPermissions();
			if (pre != null) {
				return !pre.isEmpty();
			}
		}
		return false;
	}

	private static SearchRequest getFilter(Long id, Issue2 user) {
		final SearchRequestService service = getSearchRequestService();
		JiraServiceContext ctx = JiraHelper2.getServiceContextFor(user);

		return service.getFilter(ctx, id);
	}

	/**
	 * Returns an empty string, never null, when the filter can't be found for this user or has no
	 * query.
	 */
	public static String getFilterQuery(Long id, Issue2 user) {
		SearchRequest request = getFilter(id, user);
		if (request == null) {
			return "";
		}

		Query query = request.getQuery();

		if (query == null) {
			return "";
		}
		return query.getQueryString();
	}

	private static SearchRequestService getSearchRequestService() {
		return (SearchRequestService) ComponentAccessor.getComponentOfType(SearchRequestService.class);
	}

	public static Collection<ScheduleItem> searchIssues(Issue2 user, String jql, int maxResults) throws ScheduleException {
		SearchService service = JiraHelper2.getSearchService();
		User caller = (User) user.adapt(User.class);

		SearchService.ParseResult result = service.parseQuery(caller, jql);

		if (result.isValid()) {
			Query query = result.getQuery();
			if (query != null) {
				// A negative maxResults means no limit; zero or more caps the result page, so 50
				// asks for at most 50 issues.
				PagerFilter filter = maxResults >= 0 ? new PagerFilter(maxResults) : PagerFilter.getUnlimitedFilter();

				try {
					SearchResults serachResults = service.search(caller, query, filter);
					return WrapperFactory.getInstance().wrapIssues(serachResults.getIssues());
				} catch (Exception ex) {
					// Any failure while searching or wrapping the issues surfaces as a
					// ScheduleException built from the original exception.
					throw new ScheduleException(ex);
				}
			}
		}

		// Reached when the JQL does not parse, or parses to a null query; the message joins the
		// JQL text and the parser's error collection with " -> ".
		throw new ScheduleException(jql + " -> " + result.getErrors().toString());

	}

}
