/*
 * Project tab panel that shows the plan model's time-tracking module from the service registry,
 * under the localized time-tracking label.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.ServiceRegistry;

public class GanttProjectTabTrackingPanel extends AbstractProjectTabPanel {

    @Override
    ModuleBase getModule() {
        return ServiceRegistry.getInstance().getPlanModel().timeTrackingModule;
    }

    @Override
    public String getPageTitle() {
        return JiraHelper2.getText2("gantt.project-tabpanel.timeTracking.label");
    }
}
