/*
 * Shared base for the plugin's admin web actions. It gives subclasses settings that are loaded on
 * first use, and the cache object taken from the plugin context when the action is constructed. It
 * also offers helpers that page templates read through getters. doSuccess admits only signed-in
 * admins and redirects everyone else to the dashboard. Other getters work out page values, such as
 * the path part of the base URL and the i18n bundle, which is escaped on Jira 6.
 */
package com.obvelin.jira.actions;

import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.obvelin.jira.greenhopper.BundleWrapper;
import com.obvelin.jira.greenhopper.GreenHopperHelper;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.greenhopper.PluginInfo;
import com.obvelin.jira.license.JiraCache;
import com.obvelin.jira.plugins.PluginConstants;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.plugins.PluginSettings;

public abstract class BaseAction extends AbstractIssueSelectAction
{
   private boolean disabled;
   private PluginSettings settings;
   private JiraCache cachedState;

   public BaseAction()
   {
      // The cache is read once per action instance, so isExpire and getCachedState both see the
      // object present at construction.
      cachedState = PluginContext.getInstance().getJiraCache();
   }

   protected PluginSettings getSettings()
   {
      // Settings are fetched on first use and then kept for the life of this action instance.
      if (settings == null)
         settings = PluginContext.getInstance().getSettings();
      return settings;
   }

   protected JiraCache getCachedState()
   {
      return cachedState;
   }

   public boolean isExpire()
   {
      return PluginInfo.isExpired(cachedState);
   }

   public String getState()
   {
      if (disabled)
         return "disabled";
      return "";
   }
   
   public String doSuccess()
   {
      // Both checks must pass; an anonymous user or a signed-in non-admin is sent to the dashboard
      // instead.
      if (!JiraHelper2.getCurrentUser().isAnonymous() && JiraHelper2.isAdmin())
         return SUCCESS;
      return getRedirect("/secure/Dashboard.jspa");
   }

   public static String trimNull(String value)
   {
      return value == null ? "" : value;
   }

   public boolean isAdmin()
   {
      return JiraHelper2.isAdmin();
   }

   public boolean isGHEnabled()
   {
      return GreenHopperHelper.isGreenHopperEnabled();
   }

   public boolean isJira6()
   {
      return JiraHelper2.isJiraVersion(new int[]{6});
   }

   public String getPluginId()
   {
      return PluginConstants.projectPluginKey;
   }

   public String getJiraServerUrl()
   {
      String url = JiraHelper2.getBaseUrl();
      int start = url.indexOf("://");
      if (start >= 0)
      {
         int end = url.indexOf("/", start + 3);
         if (end >= 0)
            url = url.substring(end);
         else
            url = "";
      }
      return url;
   }
   
   public String getI18nBundle() {
      // On Jira 6 the bundle is escaped before it reaches the page; other versions get it as
      // returned.
      if(isJira6())
         return BundleWrapper.escape(JiraHelper2.getI18nBundle());
      return JiraHelper2.getI18nBundle();
   }
}
