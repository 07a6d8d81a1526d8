/*
 * Builds a Velocity context for a help web fragment that holds one entry, the current user's I18n
 * helper under the key "i18n". The user and helper arguments are not used to build it.
 */
package com.obvelin.jira.plugins.service.contextprovider;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.google.common.collect.Maps;

import java.util.Map;

public class GanttChartHelpContextProvider extends AbstractJiraContextProvider {
    private JiraAuthenticationContext authContext;

    public GanttChartHelpContextProvider(JiraAuthenticationContext authContext) {
        this.authContext = authContext;
    }

    public Map<String, Object> getContextMap(User user, JiraHelper helper)
    {
        Map<String, Object> map = Maps.newHashMap();
        map.put("i18n", authContext.getI18nHelper());
        return map;
    }

    /**
     * Converts the ApplicationUser to a directory User and delegates to the User overload, so both
     * entry points return the same single-entry map.
     */
    public Map getContextMap(ApplicationUser user, JiraHelper helper) {
        return getContextMap(ApplicationUsers.toDirectoryUser(user), helper);
    }
}
