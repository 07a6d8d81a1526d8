/*
 * Answers user or group search requests as JSONP by reading the query, type, system and paging
 * parameters, delegating to UserGroupSearch.search and wrapping the result in the caller's
 * callback.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.plugins.service.gantt.UserGroupSearch;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GanttAutoSearchServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse rep)
			throws ServletException, IOException {
		doPost(req, rep);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse rep)
			throws ServletException, IOException {
		PrintWriter out = rep.getWriter();
		String query = req.getParameter("query");
		String system = req.getParameter("system");

		String type = req.getParameter("type");
		String start = req.getParameter("start");
		String limit = req.getParameter("limit");

		String callback = req.getParameter("callback");
		// Keeps only letters, digits, _, $ and . in the callback name; a missing callback prints
		// as null(...).
		if (callback != null) callback = callback.replaceAll("[^A-Za-z0-9_$.]", "");
		String result = null;

		// start and limit must be integers, since parseInt throws on null or non-numeric values;
		// the end bound is start plus limit, so start 20 and limit 10 pass 20 and 30.
		int s = Integer.parseInt(start);
		int e = Integer.parseInt(limit);

		result = UserGroupSearch.search(type, query, s, s + e, "true".equalsIgnoreCase(system));

		rep.setContentType("text/javascript");

		out.print(callback + "(" + result + ");");
	}

}
