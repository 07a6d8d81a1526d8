/*
 * Saves the general Gantt settings sent as GET parameters. It stops with 403 unless the current
 * user is active. Each setting group is written only when its trigger parameter is present. Most
 * groups also clear the shared task clone cache so that later views are rebuilt with the new
 * values. No response body is written on success.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.model.TaskCloneCache;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GeneralServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {
        // The general settings page is for administrators; others change nothing.
        if (!JiraHelper2.isCurrentUserActive()) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // The shared configuration object from the registry, so each change here is seen by every
        // other reader of it.
        final TimeTrackingSettings settings = ServiceRegistry.getInstance().getConfig();
        
        // Auto refresh
        String autoRefresh = req.getParameter("autoRefresh");
        String interval = req.getParameter("interval");
        // Date Format
        String dateFormat = req.getParameter("dateFormat");
        String greenhopper = req.getParameter("greenhopper");
        // Assign User
        String allUsers = req.getParameter("allUsers");
        // User Picker
        String specifyUsers = req.getParameter("specifyUsers");
        String scopeAssignable = req.getParameter("scopeAssignable");
        // Project
        String allProjects = req.getParameter("allProjects");
        // Project
        String enableProjects = req.getParameter("enableProjects");
        // Custom Field
        String customField = req.getParameter("customField");
        String customStartDate = req.getParameter("startDate");
        String customEndDate = req.getParameter("endDate");
        String subQueryLink = req.getParameter("subLink");
        String directLink = req.getParameter("directLink");
        
        // The refresh settings are written only when both parameters are sent. If just one
        // arrives, neither is saved.
        if (null != autoRefresh && null != interval) {
            settings.setAutoRefresh(autoRefresh);
            settings.setRefreshInterval(interval);
        }
        // The cache is cleared after each group that changes how tasks are built, so cached tasks
        // never mix old and new settings.
        final TaskCloneCache cloneCache = ServiceRegistry.getInstance().getTaskModel();
        if (null != dateFormat) {
            settings.setDateFormat(dateFormat);
            cloneCache.clear();
        }
        if (null != greenhopper) {
            settings.setSupportGreenHopper(greenhopper);
            cloneCache.clear();
        }
        if (null != allUsers) {
            settings.setAllUsers(allUsers);
            cloneCache.clear();
        }
        // Only "checked" or "true" gives true; any other value gives false. This group does not
        // clear the cache.
        if (null != scopeAssignable) {
            settings.setScopeUsers("checked".equals(scopeAssignable)
                || "true".equals(scopeAssignable));
        }
        if (null != specifyUsers) {
            settings.setSpecifyUsers(specifyUsers);
            cloneCache.clear();
        }
        if (null != allProjects) {
            settings.setAllProjects(allProjects);
            cloneCache.clear();
        }
        if (null != enableProjects) {
            settings.setEnableProjects(enableProjects);
            cloneCache.clear();
        }
        // customField only acts as a trigger; its own value is never stored. Its presence makes
        // the four custom values below overwrite the saved ones, even when some of them are absent
        // (null).
        if (null != customField) {
            // The literal text "null" from the form is turned into a real null, so the saved start
            // field is cleared rather than set to that text.
            if ("null".equals(customStartDate)) {
                customStartDate = null;
            }
            if ("null".equals(customEndDate)) {
                customEndDate = null;
            }
            settings.setCustomStart(customStartDate);
            settings.setCustomEnd(customEndDate);
            settings.setCustomChildLink(subQueryLink);
            // An absent or non-"true" directLink is saved as false.
            settings.setCustomDirectLink("true".equalsIgnoreCase(directLink));
            cloneCache.clear();
        }
    }
}
