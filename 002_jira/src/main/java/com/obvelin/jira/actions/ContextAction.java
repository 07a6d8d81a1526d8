/*
 * Builds JSON for the user-data admin page. getUserContexts returns an array with at most one
 * entry, for the current user. It adds that entry only when the user is signed in and either all
 * users are enabled or the user's name is a key in the enabled-user map for the current scope. The
 * entry carries the user's per-module contexts, which each module's settings loader supplies.
 * Other getters expose the date format, calendar names and the default Gantt's working calendar.
 */
package com.obvelin.jira.actions;

import com.obvelin.jira.calendar.CalendarHelper;
import com.obvelin.jira.user.UserContext;
import com.obvelin.jira.greenhopper.BundleWrapper;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.greenhopper.PluginInfo;
import com.obvelin.jira.model.GanttMessages;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.plugins.PluginSettings;
import com.obvelin.jira.plugins.WorkCalendar;
import com.obvelin.jira.plugins.WorkCalendarFormatter;
import com.obvelin.jira.views.ViewDefinition;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ContextAction extends BaseAction
{
   public String getUserContexts()
   {
      JSONArray array = new JSONArray();
      UserContext user = JiraHelper2.getCurrentUser();
      // Setting user to null marks the user as excluded; the array then stays empty and "[]" is
      // returned.
      if (user.isAnonymous())
         user = null;
      else
      {
         PluginSettings settings = getSettings();
         boolean allProjects = PluginInfo.isGlobalScope();
         // The enabled-user lookup applies only when not all users are enabled, and it matches by
         // user name as the map key.
         if (!settings.isAllUsersEnabled(allProjects) && !settings.getEnabledUsers(allProjects).containsKey(user.getName()))
            user = null;
      }
      if (user != null)
      {
         String name = user.getName();
         String displayName = user.getDisplayNameOr("");
         JSONObject jsonObject = new JSONObject();
         jsonObject.put("name", name);
         jsonObject.put("displayName", displayName);
         jsonObject.put("modules", getModuleContexts(user));
         array.add(jsonObject);
      }
      return array.toString();
   }

   /**
    * Modules whose contexts string is null or blank are left out; if none remain the result is ""
    * rather than "[]".
    */
   public String getModuleContexts(UserContext user)
   {
      JSONArray array = new JSONArray();
      for (ViewDefinition module : PluginContext.getInstance().getDataLoader().getModules())
      {
         JSONObject jsonObject = new JSONObject();
         jsonObject.put("moduleId", module.getKey());
         jsonObject.put("moduleName", module.getTitle());
         String contexts = module.getSettingsLoader().getContexts(module, user);
         jsonObject.put("contexts", contexts);
         if (contexts != null && contexts.trim().length() > 0)
            array.add(jsonObject);
      }
      if (array.size() > 0)
         return array.toString();
      return "";
   }

   public String getDateFormat()
   {
      String result = getSettings().getDateFormat();
      if (result == null || result.trim().length() == 0 || "auto".equals(result))
         result = GanttMessages.getDateFormat();
      return result;
   }

   public String getUserWorkingCalendar()
   {
      WorkCalendar calendar = PluginContext.getInstance().getDefaultGantt().getWorkingCalendar();
      // When the default Gantt has no working calendar, the default calendar JSON is returned
      // instead.
      if (calendar == null)
         return WorkCalendarFormatter.getDefaultJson().toString();
      return WorkCalendarFormatter.toJson(calendar).toString();
   }
   
   public String getParentNames()
   {
      // Here the parent names list every calendar, not the parents of the configured one as in
      // CalendarConfigAction.
      return BundleWrapper.joinNames(CalendarHelper.getCalendars(), false);
   }

   public String getCurrentWorkingCalendarId()
   {
      return getSettings().getWorkingCalendarId();
   }

   public String getWorkingCalendarNames()
   {
      return BundleWrapper.joinNames(BundleWrapper.getWorkingCalendars(), false);
   }

   public String getPageTitle()
   {
      return JiraHelper2.getText("gantt.menu.admin.userdata");
   }
}
