/*
 * Serves GET requests for the licence page by passing the request and response unchanged to
 * LicenseManagementHelper.handleRequest; the servlet holds no state of its own.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.plugins.service.gantt.LicenseManagementHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The licence page's forms: activation, user list and new licence.
 */
public class LicenseManagementServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        LicenseManagementHelper.handleRequest(request, response);
    }
}
