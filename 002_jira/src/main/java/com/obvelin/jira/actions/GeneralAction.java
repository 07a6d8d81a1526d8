/*
 * Exposes the global admin settings to the settings page: GreenHopper integration, refresh
 * options, custom date and link fields, and the enabled or disabled projects and users. Values
 * that depend on scope first ask PluginInfo whether the global scope applies, then pass that flag
 * to the settings. Project and user maps are rendered as JSON object text built by hand, with
 * names escaped through BundleWrapper.
 */
package com.obvelin.jira.actions;

import com.obvelin.jira.greenhopper.BundleWrapper;
import com.obvelin.jira.greenhopper.GreenHopperHelper;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.greenhopper.PluginInfo;
import com.obvelin.jira.plugins.PluginContext;

import java.util.List;
import java.util.Map;

public class GeneralAction extends BaseAction
{
   public boolean isGreenHopperEnabled()
   {
      return GreenHopperHelper.isGreenHopperEnabled();
   }

   public boolean isGreenHopperIntegrated()
   {
      return getSettings().isGreenHopperIntegrated();
   }

   public boolean isAutoRefresh()
   {
      boolean allProjects = PluginInfo.isGlobalScope();
      return getSettings().isAutoRefresh(allProjects);
   }

   public String getRefreshInterval()
   {
      return getSettings().getRefreshInterval();
   }

   public List<String> getCustomDateFields()
   {
      return PluginContext.getInstance().getSettingsCache().getCustomDateFields();
   }

   public String getDateFormat()
   {
      return getSettings().getDateFormat();
   }

   public String getJiraSubTasksState()
   {
      // The expiry check comes first, so an expired state disables the sub-task option even when
      // settings enable it.
      if (isExpire())
         return "disabled";
      if (!getSettings().isJiraSubTasksEnabled())
         return "disabled";
      return "";
   }

   public String getCustomStartField()
   {
      // trimNull turns an unset field into "" so the form shows an empty value.
      return trimNull(getSettings().getCustomStartField());
   }

   public String getCustomEndField()
   {
      return trimNull(getSettings().getCustomEndField());
   }

   /**
    * @return the list of LinkType
    */
   public List<String> getCustomSubIssueLinks()
   {
      // Drops the four dependency link types, matched by exact name, from the offered choices;
      // List.remove ignores names that are not present.
      List<String> all = JiraHelper2.getIssueLinkTypeNames();
      all.remove("Finish-to-Start Dependency");
      all.remove("Finish-to-Finish Dependency");
      all.remove("Start-to-Start Dependency");
      all.remove("Start-to-Finish Dependency");
      return all;
   }

   public String getCustomSubLink()
   {
      return trimNull(getSettings().getCustomSubLink());
   }

   public boolean useCustomChildDirectLink()
   {
      return getSettings().useCustomChildDirectLink();
   }

   public boolean isScopeAssignable()
   {
      return getSettings().isScopeAssignable();
   }

   public boolean enableAllProjects()
   {
      boolean allProjects = PluginInfo.isGlobalScope();
      return getSettings().isAllProjectsEnabled(allProjects);
   }

   public String projectOptionState()
   {
      boolean allProjects = PluginInfo.isGlobalScope();
      // Returns "disabled" when all projects are enabled, so the per-project choices are switched
      // off.
      if (getSettings().isAllProjectsEnabled(allProjects))
         return "disabled";
      return "";
   }

   public String getEnableProjectsData()
   {
      boolean allProjects = PluginInfo.isGlobalScope();
      Map<Long, String> enabledProjects = getSettings().getEnabledProjects(allProjects);
      // A null or empty map yields "{}". For example, {10000="Alpha", 10001="Beta"} becomes
      // {"10000":"Alpha","10001":"Beta"}, in the map's key order.
      if (enabledProjects != null && enabledProjects.size() > 0)
      {
         StringBuilder builder = new StringBuilder();
         for (Long key : enabledProjects.keySet())
         {
            String value = enabledProjects.get(key);
            if (builder.length() > 0)
               builder.append(",");
            // Numeric ids are quoted because JSON keys must be strings, and they need no escaping,
            // unlike the names.
            builder.append("\"").append(key).append("\"").append(":");
            builder.append("\"").append(BundleWrapper.escape(value)).append("\"");
         }
         return "{" + builder.toString() + "}";
      }
      return "{}";
   }

   public String getDisableProjectsData()
   {
      boolean allProjects = PluginInfo.isGlobalScope();
      // Same encoding as getEnableProjectsData, applied to the disabled-project map.
      Map<Long, String> disabledProjects = getSettings().getDisabledProjects(allProjects);
      if (disabledProjects != null && disabledProjects.size() > 0)
      {
         StringBuilder builder = new StringBuilder();
         for (Long key : disabledProjects.keySet())
         {
            String value = disabledProjects.get(key);
            if (builder.length() > 0)
               builder.append(",");
            builder.append("\"").append(key).append("\"").append(":");
            builder.append("\"").append(BundleWrapper.escape(value)).append("\"");
         }
         return "{" + builder.toString() + "}";
      }
      return "{}";
   }

   public boolean enableAllUsers()
   {
      boolean allProjects = PluginInfo.isGlobalScope();
      return getSettings().isAllUsersEnabled(allProjects);
   }

   public String userOptionState()
   {
      boolean allProjects = PluginInfo.isGlobalScope();
      if (getSettings().isAllUsersEnabled(allProjects))
         return "disabled";
      return "";
   }

   public String getEnableUsersData()
   {
      boolean allProjects = PluginInfo.isGlobalScope();
      Map<String, String> enabledUsers = getSettings().getEnabledUsers(allProjects);
      // Same layout as the project maps, but the user-name keys are escaped as well because they
      // are free text.
      if (enabledUsers != null && enabledUsers.size() > 0)
      {
         StringBuilder builder = new StringBuilder();
         for (String key : enabledUsers.keySet())
         {
            String value = enabledUsers.get(key);
            if (builder.length() > 0)
               builder.append(",");
            builder.append("\"").append(BundleWrapper.escape(key)).append("\"").append(":");
            builder.append("\"").append(BundleWrapper.escape(value)).append("\"");
         }
         return "{" + builder.toString() + "}";
      }
      return "{}";
   }

   public String getDisableUsersData()
   {
      boolean allProjects = PluginInfo.isGlobalScope();
      // Same encoding as getEnableUsersData, applied to the disabled-user map.
      Map<String, String> disabledUsers = getSettings().getDisabledUsers(allProjects);
      if (disabledUsers != null && disabledUsers.size() > 0)
      {
         StringBuilder builder = new StringBuilder();
         for (String key : disabledUsers.keySet())
         {
            String value = disabledUsers.get(key);
            if (builder.length() > 0)
               builder.append(",");
            builder.append("\"").append(BundleWrapper.escape(key)).append("\"").append(":");
            builder.append("\"").append(BundleWrapper.escape(value)).append("\"");
         }
         return "{" + builder.toString() + "}";
      }
      return "{}";
   }

   public String getPageTitle()
   {
      return JiraHelper2.getText("gantt.menu.admin.global");
   }
}
