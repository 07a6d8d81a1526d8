/*
 * Manages the shared contexts of views through GET requests selected by the operation parameter.
 * ADD_CONTEXT, DEL_MODULE, DEL_CONTEXT and SAVE_CONTEXT change the view's GanttContextStore and
 * the per-module, per-context groups, users and name filters held in PluginSettings. Afterwards,
 * CHANGE_OWNER replies with JSON for the named user's context. Every other outcome, including an
 * unknown operation, replies with the list of all modules and their contexts.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.greenhopper.BundleWrapper;
import com.obvelin.jira.greenhopper.IssueSearchService;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.model.UserContext;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.plugins.PluginSettings;
import com.obvelin.jira.gantt.GanttContextStore;
import com.obvelin.jira.views.ViewDefinition;
import com.obvelin.jira.views.ViewRegistry;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ContextShareServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  private static final String addContextOperation = "ADD_CONTEXT";
  private static final String delModuleOperation = "DEL_MODULE";
  private static final String delContextOperation = "DEL_CONTEXT";
  private static final String saveContextOperation = "SAVE_CONTEXT";
  private static final String changeOwnerOperation = "CHANGE_OWNER";

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    String operation = request.getParameter("operation");
    String moduleId = null; String context = null;
    PrintWriter out = response.getWriter();
    PluginContext pluginContext = PluginContext.getInstance();
    PluginSettings settings = PluginContext.getInstance().getSettings();

    ViewRegistry registry = pluginContext.getDataLoader();
    if ("ADD_CONTEXT".equals(operation)) {
      moduleId = request.getParameter("moduleId");
      context = request.getParameter("context");
      ViewDefinition view = registry.findView(moduleId);
      // An unknown module changes nothing and still returns the module list.
      if (view == null) {
        out.print(getAllModules());
        return;
      }
      // A new context starts shared with the current user only, saved as users JSON of the form
      // [{"name":<current user>,"checked":true}].
      view.getSettingsLoader().addMultiState(view, context);
      JSONArray array = new JSONArray();
      JSONObject obj = new JSONObject();
      obj.put("name", JiraHelper2.getCurrentUserName());
      obj.put("checked", Boolean.valueOf(true));
      array.add(obj);
      settings.saveUsers(moduleId, context, array.toString());
    } else if ("DEL_MODULE".equals(operation)) {
      moduleId = request.getParameter("moduleId");
      // A single leading ';' is dropped, so ";m1" looks up m1.
      if (moduleId.startsWith(";"))
        moduleId = moduleId.substring(1);
      ViewDefinition view = registry.findView(moduleId);
      if (view == null) {
        out.print(getAllModules());
        return;
      }
      GanttContextStore store = view.getSettingsLoader();
      String temp = store.getShareState(view);
      if ((temp != null) && (temp.trim().length() > 0)) {
        // Each non-blank entry of the ';'-separated share state is passed to addShareState, and
        // its name filter, groups and users are removed; the entry itself is passed untrimmed.
        String[] contexts = temp.split(";");
        for (String str : contexts) {
          if (!str.trim().equals("")) {
            store.addShareState(view, str);
            settings.removeNameFilter(moduleId, str);
            settings.removeGroups(moduleId, str);
            settings.removeUsers(moduleId, str);
          }
        }
      }
    } else if ("DEL_CONTEXT".equals(operation)) {
      moduleId = request.getParameter("moduleId");
      context = request.getParameter("context");
      ViewDefinition view = registry.findView(moduleId);
      // The settings below are cleared even when the view is not found.
      if (view != null)
        view.getSettingsLoader().addShareState(view, context);

      settings.removeNameFilter(moduleId, context);
      settings.removeGroups(moduleId, context);
      settings.removeUsers(moduleId, context);
    } else if ("SAVE_CONTEXT".equals(operation)) {
      moduleId = request.getParameter("moduleId");
      context = request.getParameter("context");
      String groups = request.getParameter("groups");
      String users = request.getParameter("users");
      String nameFilter = request.getParameter("nameFilter");
      // Values are stored as received, without looking up the view.
      settings.saveGroups(moduleId, context, groups);
      settings.saveUsers(moduleId, context, users);
      settings.saveNameFilter(moduleId, context, nameFilter);
    }

    // A separate if, not part of the chain above, so every operation ends in exactly one of the
    // two replies; CHANGE_OWNER reads the user from the currentUser parameter.
    if ("CHANGE_OWNER".equals(operation)) {
      moduleId = request.getParameter("currentUser");
      UserContext current = JiraHelper2.getUserContext(moduleId);
      JSONObject obj = IssueSearchService.toJson(current);
      out.print(obj);
    } else {
      out.print(getAllModules());
    }
  }

  /**
   * Serializes every view from registry.resetAll() as a JSON array of objects holding moduleId,
   * moduleName and contexts.
   */
  public static String getAllModules() {
    PluginContext context = PluginContext.getInstance();
    JSONArray array = new JSONArray();
    ViewRegistry registry = context.getDataLoader();
    List<ViewDefinition> views = registry.resetAll();
    for (ViewDefinition view : views) {
      JSONObject obj = new JSONObject();
      obj.put("moduleId", view.getKey());
      obj.put("moduleName", view.getTitle());
      obj.put("contexts", BundleWrapper.getContexts(view));
      array.add(obj);
    }

    return array.toString();
  }
}
