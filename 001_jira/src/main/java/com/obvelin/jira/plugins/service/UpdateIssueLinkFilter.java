/*
 * Servlet filter that watches Jira's link-existing-issue and delete-link requests. When the link
 * type is a parent-child type, it clears the related-issue cache for the issues the link touches.
 * Clearing happens before the request is passed on, and the chain is continued whatever the checks
 * find.
 */
package com.obvelin.jira.plugins.service;

import com.atlassian.jira.exception.IssueNotFoundException;
import com.obvelin.jira.core.IssueLinkUtil;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.RelatedIssueCache;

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

/**
 * Filter to clear cache after the change of related issue links.
 */
@SuppressWarnings("rawtypes")
public class UpdateIssueLinkFilter implements Filter {
	public void init(FilterConfig config) throws ServletException {

	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (request instanceof HttpServletRequest) {
			String path = ((HttpServletRequest) request).getRequestURI();
			
			// The two checks run independently, so a path matching both would trigger both
			// handlers.
			if (path.contains("/LinkExistingIssue") && request.getParameterValues("linkKey") != null) {
				linkExistingIssues(request);
			} 
			// Deletion is acted on only once confirm equals "true", ignoring letter case.
			if (path.contains("/DeleteLink") && "true".equalsIgnoreCase(request.getParameter("confirm"))) {
				deleteLink(request);
			}
		}
		chain.doFilter(request, response); 
	}

	public void destroy() {
	}

	private void linkExistingIssues(ServletRequest request) {
		String linkType = request.getParameter("linkDesc");
		boolean affected = IssueLinkUtil.isParentChildLinkType(linkType);
		
		if (affected) {
			String linkFromId = request.getParameter("id");
			String[] linkKeys = request.getParameterValues("linkKey");
			
			// linkFromId is already an issue id, while linkKeys are issue keys that must be
			// resolved to ids before clearing.
			if (linkFromId != null && linkKeys != null && linkKeys.length > 0) {
				List affectedIds = new ArrayList();
				affectedIds.add(linkFromId);
				
				for (String linkKey : linkKeys) {
					try {
						// Ids are stored as strings to match the request's id parameter, so a key
						// resolving to 10200 adds "10200".
						affectedIds.add(JiraHelper2.getIssueByKey(linkKey).getId() + "");
					} catch (IssueNotFoundException e) {
						// A key that names no issue is left to the host's link page to refuse.
					}
				}
				RelatedIssueCache.clearCachesForIds(affectedIds);
			}
		}
	}
	
	/**
	 * Clears caches for the issues on both ends of a deleted parent-child link, taken from the id
	 * and sourceId parameters.
	 */
	private void deleteLink(ServletRequest request) {
		String linkTypeId = request.getParameter("linkType");
		
		if (linkTypeId != null) {
			// The link type id is resolved to its inward name, since only a name can be passed to
			// the parent-child check.
			String inwardName = JiraHelper2.getInwardLinkName(Long.parseLong(linkTypeId));
			boolean affected = IssueLinkUtil.isParentChildLinkType(inwardName);
			
			if (affected) {
				String issueId1 = request.getParameter("id");
				String issueId2 = request.getParameter("sourceId");
				
				if (issueId1 != null && issueId2 != null) {
					List affectedIds = new ArrayList();
					affectedIds.add(issueId1);
					affectedIds.add(issueId2);
					
					RelatedIssueCache.clearCachesForIds(affectedIds);
				}
			}
		}
	}
}
