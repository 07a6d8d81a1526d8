package com.obvelin.jira.plugins.service;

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
        
        if (null != autoRefresh && null != interval) {
            settings.setHolidayText(autoRefresh);
            settings.setRawDays(interval);
        }
        final TaskCloneCache cloneCache = ServiceRegistry.getInstance().getTaskModel();
        if (null != dateFormat) {
            settings.setHourSpec(dateFormat);
            cloneCache.clear();
        }
        if (null != greenhopper) {
            settings.setHolidays(greenhopper);
            cloneCache.clear();
        }
        if (null != allUsers) {
            settings.setCustomField(allUsers);
            cloneCache.clear();
        }
        if (null != scopeAssignable) {
            settings.setTracking("checked".equals(scopeAssignable)
                || "true".equals(scopeAssignable));
        }
        if (null != specifyUsers) {
            settings.setProjectSpec(specifyUsers);
            cloneCache.clear();
        }
        if (null != allProjects) {
            settings.setTimeZone(allProjects);
            cloneCache.clear();
        }
        if (null != enableProjects) {
            settings.setLimit(enableProjects);
            cloneCache.clear();
        }
        if (null != customField) {
            if ("null".equals(customStartDate)) {
                customStartDate = null;
            }
            if ("null".equals(customEndDate)) {
                customEndDate = null;
            }
            settings.setCalendarName(customStartDate);
            settings.setCurrentCalendar(customEndDate);
            settings.setCalendarColor(subQueryLink);
            settings.setDefaultCalendar("true".equalsIgnoreCase(directLink));
            cloneCache.clear();
        }
    }
}
