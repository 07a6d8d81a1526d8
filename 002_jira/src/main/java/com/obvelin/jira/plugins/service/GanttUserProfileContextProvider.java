/*
 * Supplies the variables for the Gantt user profile web fragment. Each call builds a new map
 * holding the base URL reduced to its path, the plugin key and the default Gantt cache flag.
 */
package com.obvelin.jira.plugins.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.sal.api.ApplicationProperties;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.plugins.CacheSettings;
import com.obvelin.jira.plugins.PluginConstants;
import com.obvelin.jira.plugins.PluginContext;

import java.util.HashMap;
import java.util.Map;

public class GanttUserProfileContextProvider extends AbstractJiraContextProvider {

    private final ApplicationProperties applicationProperties;
    public GanttUserProfileContextProvider(ApplicationProperties applicationProperties){
        this.applicationProperties = applicationProperties;
    }
    
    private String getRelativeBaseUrl(){
        String result = JiraHelper2.getBaseUrl();
        int index = result.indexOf("://");
        if (index >= 0) {
            // The search starts 3 characters after the match so that it skips the "://" separator
            // itself and finds the first slash after the host.
            index = result.indexOf("/", index + 3);
            if (index >= 0) {
                result = result.substring(index);
            } else {
                result = "";
            }
        }
        return result;
    }
    
	public Map getContextMap(User user, JiraHelper helper) {
	    CacheSettings defaultGantt = PluginContext.getInstance().getDefaultGantt();
        Map contextMap = new HashMap();
        contextMap.put("baseurl", getRelativeBaseUrl());
        contextMap.put("pluginId", PluginConstants.projectPluginKey);
        // This is stored as an autoboxed Boolean, so the template reads it as a flag rather than
        // as text.
        contextMap.put("cacheEnabled", defaultGantt.isCacheEnabled());
		return contextMap;
	}

}
