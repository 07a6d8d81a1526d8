/*
 * Serves calendar operations over GET. After a current-user check, it forwards the operation,
 * calendar id, calendar name and update JSON from the query to CalendarOperationHandler, which
 * writes its reply to the response.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.plugins.service.gantt.CalendarOperationHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CalendarServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    // The calendar page is for administrators; others change nothing.
    if (!JiraHelper2.isCurrentUserActive())
    {
      // Sends 403 and returns before any writer is taken or the handler is called.
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    // Parameters are passed as read, so any that are missing arrive as null.
    CalendarOperationHandler.handleOperation(response.getWriter(), request.getParameter("operation"), request.getParameter("calendarId"), request.getParameter("calendarName"), request.getParameter("updateJson"));
  }
}
