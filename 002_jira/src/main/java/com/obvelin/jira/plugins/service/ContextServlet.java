/*
 * Answers GET requests that read or change per-user gantt contexts, chosen by the operation
 * parameter. CHANGE_USER and UPDATE_CALENDAR write a user's calendar as JSON, the latter after
 * applying the posted calendar JSON. LOAD_ALL writes a map from user context names to values. Any
 * other or missing operation walks the comma-separated users and, for each listed module or every
 * registered view, sets and then removes each project state through the shared GanttContextStore.
 * All state comes from the PluginContext singleton.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.greenhopper.BundleWrapper;
import com.obvelin.jira.greenhopper.GreenHopperState;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.model.IssueKind;
import com.obvelin.jira.model.UserContext;
import com.obvelin.jira.plugins.CalendarJson;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.plugins.PluginSettings;
import com.obvelin.jira.plugins.WorkCalendar;
import com.obvelin.jira.gantt.GanttContextStore;
import com.obvelin.jira.views.ViewDefinition;
import com.obvelin.jira.views.ViewRegistry;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class ContextServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  private static final String changeUserOperation = "CHANGE_USER";
  private static final String updateCalendarOperation = "UPDATE_CALENDAR";
  private static final String loadAllOperation = "LOAD_ALL";

  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    String operation = request.getParameter("operation");
    String userName = request.getParameter("user");
    String calendarJson = request.getParameter("calendarJson");
    request.getParameter("calendarId");

    PrintWriter out = response.getWriter();
    PluginContext context = PluginContext.getInstance();
    // Comparing from the literal side lets a missing operation fall through to the final branch
    // instead of throwing.
    if ("CHANGE_USER".equals(operation))
    {
      writeUserConfig(userName, out, context);
    }
    else if ("UPDATE_CALENDAR".equals(operation))
    {
      // With a blank or missing user nothing is updated and the response stays empty.
      if ((userName != null) && (userName.trim().length() > 0))
      {
        // The parsed value is cast to JSONObject, so calendarJson must hold a JSON object.
        JSONObject json = (JSONObject)BundleWrapper.parseJson(calendarJson);
        CalendarJson.updateFromJson(context.getGantt(userName), json);
        writeUserConfig(userName, out, context);
      }
    }
    else if ("LOAD_ALL".equals(operation))
    {
      // The same flag selects the settings that buildContextMap consults and is passed on to
      // toJson.
      boolean useGanttChart = GreenHopperState.isEnabled();
      Map<String, String> map = buildContextMap(useGanttChart);

      JSONObject json = BundleWrapper.toJson(map, useGanttChart);
      out.print(json.toString());
    }
    else
    {
      GanttContextStore store = context.getGanttCache();
      ViewRegistry registry = context.getDataLoader();

      String[] names = null;
      if ((userName != null) && (userName.trim().length() > 0)) {
        names = userName.split(",");
      }
      // No user parameter means no work and an empty response.
      if (names == null) {
        return;
      }
      for (String name : names) {
        // userContext may be null; only the branch without a module parameter skips such users.
        UserContext userContext = JiraHelper2.getUserContext(name);
        String moduleStr = request.getParameter("module");
        String[] modules;
        // Without a module parameter, every view from the registry is processed using its saved
        // state.
        if ((moduleStr == null) || (moduleStr.trim().length() <= 0)) {
          if (userContext == null)
            continue;
          List<ViewDefinition> views = registry.resetAll();
          for (ViewDefinition view : views) {
            String projectState = store.getProjectState(view, userContext);
            // Saved state is a ';'-separated list; for ";a;;b" split yields "", "a", "", "b", and
            // only a and b are processed.
            if (projectState == null) continue; if (projectState.trim().length() > 0) {
              String[] projectStates = projectState.split(";");
              for (String s : projectStates) {
                if (s.length() != 0)
                {
                  // Each entry is first set and then removed, in that order.
                  store.setProjectState(userContext, view, s);
                  store.removeProjectState(userContext, view, s);
                }
              }
            }
          }
        }
        else {
          modules = moduleStr.split(",");
          for (String m : modules) {
            ViewDefinition view = registry.findView(m);
            // The same context parameter is applied to every listed module; it is comma-separated,
            // unlike the ';' used in saved state.
            String projectStateStr = request.getParameter("context");
            String[] projectStates;
            if ((projectStateStr != null) && (projectStateStr.trim().length() > 0)) {
              projectStates = projectStateStr.split(",");
              // A value such as "," passes the blank check but splits to an empty array, so
              // nothing is processed.
              if (projectStates.length > 0) {
                for (String s : projectStates) {
                  if (s.length() == 0) {
                    continue;
                  }

                  store.setProjectState(userContext, view, s);
                  store.removeProjectState(userContext, view, s);
                }
              }
            }
            else if (m.length() > 0) {
              if (view == null) {
                continue;
              }

              String savedState = store.getProjectState(view, userContext);
              if ((savedState == null) || (savedState.trim().length() <= 0)) {
                continue;
              }
              projectStates = savedState.split(";");
              for (String s : projectStates)
                if (s.length() != 0)
                {
                  store.setProjectState(userContext, view, s);
                  store.removeProjectState(userContext, view, s);
                }
            }
          }
        }
      }
    }
  }

  /**
   * Writes the user's calendar as JSON, or CalendarJson.emptyJson() when that user's gantt has no
   * calendar.
   */
  private void writeUserConfig(String userName, PrintWriter out, PluginContext context)
  {
    WorkCalendar calendar = context.getGantt(userName).getCalendar();
    JSONObject json = null;
    if (calendar == null)
      json = CalendarJson.emptyJson();
    else {
      json = CalendarJson.toJson(calendar);
    }
    out.print(json.toString());
  }

  /**
   * Builds the map returned by LOAD_ALL. When the feature is enabled for this project kind, it
   * collects either every project or only the configured ones, then maps each user context name to
   * its value. Otherwise it returns the settings' state map as is.
   */
  static Map<String, String> buildContextMap(boolean isGreenHopperProject)
  {
    PluginSettings settings = PluginContext.getInstance().getSettings();

    Map map = new HashMap();
    if (settings.isEnabledFor(isGreenHopperProject)) {
      Collection<IssueKind> all = null;
      if (settings.isAllProjects(isGreenHopperProject)) {
        all = JiraHelper2.getAllProjects();
      }
      else {
        all = new ArrayList();
        Map projectMap = settings.getProjectMap(isGreenHopperProject) ;
        // Keys of the project map are cast to Long; ids that resolve to no IssueKind are dropped.
        for (Iterator i = projectMap.keySet().iterator(); i.hasNext(); ) {
          Long projectid = (Long)i.next();
          IssueKind issueKind = JiraHelper2.getIssueKind(projectid);
          if (issueKind != null)
            ((ArrayList)all).add(issueKind);
        }
      }
      Iterable iterable = JiraHelper2.getUserContexts(all);
      for (Iterator i = iterable.iterator(); i.hasNext(); ) {
        UserContext context = (UserContext)i.next();
        // A HashMap is used, so a repeated user name keeps only the last value seen.
        map.put(context.getName(), context.getValue())  ;
      }
    }
    else
    {
      map = settings.getStateMap(isGreenHopperProject);
    }
    return map;
  }
}
