package com.obvelin.jira.plugins.service;

import com.obvelin.jira.plugins.CacheSettings;
import com.obvelin.jira.plugins.PluginContext;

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

        final CacheSettings defaultGantt = PluginContext.getInstance().getDefaultGantt();
        String cacheEnabled = req.getParameter("cacheEnabled");
        if (null != cacheEnabled) {
            defaultGantt.setCacheEnabled("true".equals(cacheEnabled));
        }
    }
}
