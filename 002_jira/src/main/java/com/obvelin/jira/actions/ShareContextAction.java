/*
 * Builds JSON for the shared-data admin page: each module with its key, title and shared contexts,
 * the current user's name and display name, and each user's saved filters from IssueSearchService.
 * Each call walks the full module or user list, so the output grows with those counts.
 */
package com.obvelin.jira.actions;

import com.obvelin.jira.user.UserContext;
import com.obvelin.jira.greenhopper.BundleWrapper;
import com.obvelin.jira.greenhopper.IssueSearchService;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.views.ViewDefinition;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ShareContextAction extends BaseAction
{
   private static final long serialVersionUID = 1L;

   public String getAllModules()
   {
      JSONArray array = new JSONArray();
      for (ViewDefinition module : PluginContext.getInstance().getDataLoader().getModules())
      {
         JSONObject jsonObject = new JSONObject();
         jsonObject.put("moduleId", module.getKey());
         jsonObject.put("moduleName", module.getTitle());
         // Contexts come from BundleWrapper for the module as a whole, not per user as in
         // ContextAction.
         jsonObject.put("contexts", BundleWrapper.getModuleContexts(module));
         array.add(jsonObject);
      }
      return array.toString();
   }

   public String getDefaultUser()
   {
      UserContext user = JiraHelper2.getCurrentUser();
      JSONObject json = new JSONObject();
      json.put("name", user.getName());
      json.put("displayName", user.getDisplayName());
      return json.toString();
   }

   public String getNameFilters()
   {
      JSONArray array = new JSONArray();
      // One entry per user returned by getAllUsers, each needing its own filter lookup.
      for (UserContext user : JiraHelper2.getAllUsers())
      {
         JSONObject json = new JSONObject();
         String filters = IssueSearchService.getFilters(user);
         json.put("user", user.getName());
         json.put("filters", filters);
         array.add(json);
      }
      return array.toString();
   }

   public String getPageTitle()
   {
      return JiraHelper2.getText("gantt.menu.admin.sharedata");
   }
}
