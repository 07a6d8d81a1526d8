// Stand-in for Jira's AbstractIssueSelectAction, the webwork action base class: request, and redirect.
package com.atlassian.jira.web.action.issue;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AbstractIssueSelectAction {
	public static final String SUCCESS = "success";
	public static final String NONE = "none";

	protected HttpServletRequest request;
	protected HttpServletResponse response;

	public void setServletObjects(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public String getRedirect(String url) {
		try {
			response.sendRedirect(request.getContextPath() + url);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return NONE;
	}
}
