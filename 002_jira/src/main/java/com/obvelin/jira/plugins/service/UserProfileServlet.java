/*
 * Saves the default Gantt cache flag from the user profile page. No response body is written.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.UserPreferences;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sets the cache mode of the default gantt.
 */
public class UserProfileServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {

        final UserPreferences defaultGantt = ServiceRegistry.getInstance().getDefaultProject();
        String cacheEnabled = req.getParameter("cacheEnabled");
        if (null != cacheEnabled) {
            // Only the exact text "true" turns the cache on; any other value turns it off, and an
            // absent parameter leaves it unchanged.
            defaultGantt.setCacheEnabled("true".equals(cacheEnabled));
        }
    }
}
