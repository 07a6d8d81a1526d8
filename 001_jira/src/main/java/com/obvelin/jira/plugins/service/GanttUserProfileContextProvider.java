/*
 * Builds the context map for the user profile web fragment: the path part of the Jira base URL,
 * the plugin key and the default-project cache flag. getContextMap derives the path through
 * getBaseUrlPath once per call.
 */
package com.obvelin.jira.plugins.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.sal.api.ApplicationProperties;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.plugins.PluginConstants;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.UserPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Context provider supplying the base URL path, plugin id and cache setting.
 */
public class GanttUserProfileContextProvider extends AbstractJiraContextProvider {
	private final ApplicationProperties applicationProperties;

	public GanttUserProfileContextProvider(
			ApplicationProperties _applicationProperties) {
		this.applicationProperties = _applicationProperties;
	}

	private String getBaseUrlPath() {
        String baseUrl = JiraHelper2.getBaseUrl();

        // Keep only the path that follows the scheme and host.
        int pos = baseUrl.indexOf("://");
        if (pos >= 0) {
        	// Searching from pos + 3 skips the "://" itself, so the first slash found is the one
        	// that starts the path.
        	pos = baseUrl.indexOf("/", pos + 3);
        	if (pos >= 0) {
        		baseUrl = baseUrl.substring(pos);
        	} else {
        		baseUrl = "";
        	}
        }
        return baseUrl;
	}
	
	/**
	 * The user and jiraHelper arguments are not consulted, and a new map is built on every call.
	 */
	public Map getContextMap(User user, JiraHelper jiraHelper) {

		UserPreferences defaultProject = ServiceRegistry.getInstance().getDefaultProject();
		
		Map contextMap = new HashMap();
		contextMap.put("baseurl", getBaseUrlPath() );
		contextMap.put("pluginId", PluginConstants.projectPluginKey);
		contextMap.put("cacheEnabled", defaultProject.isCacheEnabled());
		return contextMap;
	}
}
