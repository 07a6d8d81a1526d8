package com.obvelin.jira.plugins.service;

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
    CalendarOperationHandler.handleOperation(response.getWriter(), request.getParameter("operation"), request.getParameter("calendarId"), request.getParameter("calendarName"), request.getParameter("updateJson"));
  }
}
