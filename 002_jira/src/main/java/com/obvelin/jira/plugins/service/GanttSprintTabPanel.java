/*
 * Decides whether the sprint Gantt tab appears on a project page, using the shared sprint view
 * definition and the plugin settings. The tab is hidden when that view's feature flag is on;
 * otherwise the project, the sprint view, GreenHopper support and one named setting must all be
 * enabled.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.views.ViewDefinition;
import com.obvelin.jira.issue.IssueKind;
import com.obvelin.jira.greenhopper.GreenHopperHelper;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.plugins.PluginSettings;

public class GanttSprintTabPanel extends AbstractProjectTabPanel
{
    @Override
    ViewDefinition getModule(){
        return PluginContext.getInstance().getDataLoader().sprintModule;
    }
    
    @Override
    public boolean showProjectPanel(IssueKind type){
        // Past the early return below, isHosted is always false, so both settings lookups are made
        // with false.
        boolean isHosted = getModule().isFeatureEnabled();
    	if (isHosted) {
    		return false;
    	}
        
        PluginSettings settings = PluginContext.getInstance().getSettings();
        // The && chain stops early, so GreenHopper is only checked once the project and the sprint
        // view are enabled.
        boolean result = settings.isProjectEnabled(type, isHosted) && settings.isSprintViewEnabled()
            && GreenHopperHelper.isGreenHopperEnabled();
        if (!result) {
            return result;
        }
        // The last gate is a setting whose name JiraHelper2 supplies.
        String settingName = JiraHelper2.getSettingName();
        return settings.isSettingEnabled(settingName, isHosted);
    }

}
