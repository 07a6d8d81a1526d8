/*
 * Project tab panel that shows the plan model's time-planning module from the service registry,
 * titled with the localized time-planning label.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.ServiceRegistry;

public class GanttProjectTabPanel extends AbstractProjectTabPanel {

    @Override
    public ModuleBase getModule() {
        return ServiceRegistry.getInstance().getPlanModel().timePlanModule;
    }

    @Override
    public String getPageTitle() {
        return JiraHelper2.getText2("gantt.project-tabpanel.timePlanning.label");
    }
}
