/*
 * Watches requests to the link and unlink pages and tells IssueLinkService which issues are
 * involved before the request goes on. Adding is handled when linkKey values are present and the
 * link description passes IssueLinks.isValid. Removing is handled when the delete is confirmed and
 * the link type passes IssueLinks.isValidType. The request always continues down the chain
 * afterwards.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.greenhopper.IssueLinkService;
import com.obvelin.jira.greenhopper.IssueLinks;
import com.obvelin.jira.greenhopper.JiraHelper2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class UpdateIssueLinkFilter implements Filter {

	/**
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig config) throws ServletException {
	}

	/**
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 *      javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		if (request instanceof HttpServletRequest) {
			String requestURI = ((HttpServletRequest) request).getRequestURI();
			// contains() matches the fragment anywhere in the URI, so any path prefix or context
			// is accepted.
			if (requestURI.contains("/LinkExistingIssue")) {
				if (null != request.getParameterValues("linkKey")) {
					addLinkedIssues(request);
				}
			}
			// Only the confirmed delete ("true" in any case) is handled; the page that asks for
			// confirmation passes through untouched.
			if (requestURI.contains("/DeleteLink")
					&& "true".equalsIgnoreCase(request.getParameter("confirm"))) {
				removeLink(request);
			}
		}
		// The update calls run before the chain, so IssueLinkService is called before the link
		// page handles the request.
		chain.doFilter(request, response);
	}

	private void addLinkedIssues(ServletRequest request) {
		String issueLinks = request.getParameter("linkDesc");
		if (IssueLinks.isValid(issueLinks)) {
			String issueId = request.getParameter("id");
			String[] linkIssues = request.getParameterValues("linkKey");
			if (null != issueId && null != linkIssues && linkIssues.length > 0) {
				// The list is the current issue's id followed by the numeric id of each linked
				// key; for example, id 5 with keys A-1 and A-2 gives [5, id(A-1), id(A-2)].
				List<String> idList = new ArrayList<String>();
				idList.add(issueId);
				for (String str : linkIssues) {
					idList.add(String.valueOf(JiraHelper2.findIssueByKey(str)
							.getId()));
				}
				IssueLinkService.updateLinks(idList);
			}
		}
	}

	private void removeLink(ServletRequest request) {
		String linkRelationId = request.getParameter("linkType");
		if (null != linkRelationId) {
			if (IssueLinks.isValidType(JiraHelper2
					.findIssueLinkType(Long.parseLong(linkRelationId)))) {
				String sourceIssue = request.getParameter("id");
				// The other issue's id arrives in the sourceId parameter and is paired with the id
				// parameter.
				String targetIssue = request.getParameter("sourceId");
				if (null != sourceIssue && null != targetIssue) {
					List<String> idList = new ArrayList<String>();
					idList.add(sourceIssue);
					idList.add(targetIssue);
					IssueLinkService.updateLinks(idList);
				}
			}
		}
	}

	/**
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
	}
}
