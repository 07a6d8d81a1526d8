/*
 * Serves the user calendar and the per-user Gantt context data over GET, choosing its path by the
 * "operation" parameter. CHANGE_USER returns a user's calendar as JSON, and UPDATE_CALENDAR
 * applies posted calendar JSON and then returns it the same way. LOAD_ALL returns an options map
 * of user keys to names. Any other operation value, or none at all, clears the stored contexts and
 * states in GanttStateManager for the listed users and writes no body. All data comes from the
 * ServiceRegistry singleton, so the servlet keeps no state between requests.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.module.ModuleRegistry;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.LicenseUtil;
import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.gantt.GanttStateManager;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.CalendarJsonUtil;
import com.obvelin.jira.plugins.WorkCalendar;
import com.obvelin.jira.plugins.TimeTrackingSettings;
import com.obvelin.jira.plugins.UserPreferences;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

@SuppressWarnings("serial")
public class ContextServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    /**
     * The three operation names compared against the "operation" parameter; any other value falls
     * through to the clearing path at the end of doGet.
     */
    private static final String CHANGE_USER = "CHANGE_USER";
    private static final String UPDATE_CALENDAR = "UPDATE_CALENDAR";
    private static final String LOAD_ALL = "LOAD_ALL";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        String operation = request.getParameter("operation");
        String user = request.getParameter("user");
        String calendarJson = request.getParameter("calendarJson");
        String calendarId = request.getParameter("calendarId");
        PrintWriter out = response.getWriter();

        ServiceRegistry reg = ServiceRegistry.getInstance();

        if (CHANGE_USER.equals(operation)) {
            writeUserCalendar(user, out, reg);
            return;
        }

        // A blank or missing user writes nothing and returns, so the client gets an empty body
        // instead of calendar JSON.
        if (UPDATE_CALENDAR.equals(operation)) {
            if (user != null && user.trim().length() > 0) {
                JSONObject json = (JSONObject) GanttJson.parseJson(calendarJson);
                UserPreferences model = reg.getProject(user);
                // The model is changed before writeUserCalendar reads it, so the reply shows the
                // calendar as it stands after the update.
                CalendarJsonUtil.applyCalendarJson(model, json);
                writeUserCalendar(user, out, reg);
            }
            return;
        }

        if (LOAD_ALL.equals(operation)) {
            // The value of LicenseUtil.isUnlicensed() is passed on as the isAdmin flag, both to
            // pick the user set in getContexts and to shape the options JSON.
            boolean isAdmin = LicenseUtil.isUnlicensed();
            out.print(GanttJson.mapToOptionsJson(getContexts(isAdmin), isAdmin).toString());
            return;
        }

        GanttStateManager stateManager = reg.getStore();
        ModuleRegistry planModel = reg.getPlanModel();

        // "user" may hold several keys separated by commas, e.g. "a,b" clears data for a and then
        // for b; a blank value leaves userKeys null and ends the request here.
        String[] userKeys = null;
        if (user != null && user.trim().length() > 0) {
            userKeys = user.split(",");
        }
        if (userKeys == null)
            return;
        for (String userKey : userKeys) {
            Issue2 modUser = JiraHelper2.getUserHolder(userKey);

            // With a "module" list the clearing is limited to those modules; without it every
            // module in the plan model is cleared for the user.
            String moduleIds = request.getParameter("module");
            if (moduleIds != null && moduleIds.trim().length() > 0) {
                String[] ids = moduleIds.split(",");
                ModuleBase mod;
                for (String id : ids) {
                    mod = planModel.getModule(id);
                    String contextName = request.getParameter("context");

                    // Explicit context names (comma separated) are removed as given, and continue
                    // skips the stored-group lookup below, so only the named contexts go for that
                    // module.
                    if (contextName != null && contextName.trim().length() > 0) {
                        String[] names = contextName.split(",");
                        if (names.length > 0) {
                            for (String name : names) {
                                if (name.length() != 0) {
                                    stateManager.removeContextFor(modUser, mod, name);
                                    stateManager.removeStateFor(modUser, mod, name);
                                }
                            }
                        }
                        continue;
                    }
                    // Without named contexts, resolveGroup returns the user's contexts for the
                    // module as one semicolon-separated string; e.g. "x;;y" removes x and y, and
                    // the empty piece between the two semicolons is skipped.
                    if (id.length() > 0 && mod != null) {
                        String context = stateManager.resolveGroup(mod, modUser);
                        if (context != null && context.trim().length() > 0) {
                            String[] names = context.split(";");
                            for (String name : names) {
                                if (name.length() != 0) {
                                    stateManager.removeContextFor(modUser, mod, name);
                                    stateManager.removeStateFor(modUser, mod, name);
                                }
                            }
                        }
                    }
                }
            } else {
                // An unknown user key gives no holder here, and that user is skipped without any
                // error.
                if (modUser != null) {
                    for (ModuleBase planModule : planModel.getModules()) {
                        String context = stateManager.resolveGroup(planModule, modUser);
                        if (context != null && context.trim().length() > 0) {
                            String[] names = context.split(";");
                            for (String contextName : names) {
                                if (contextName.length() != 0) {
                                    stateManager.removeContextFor(modUser, planModule, contextName);
                                    stateManager.removeStateFor(modUser, planModule, contextName);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the calendar held by the user's preferences model, or the empty calendar JSON when
     * none is set, so the reply is always a JSON object.
     */
    private void writeUserCalendar(String user, PrintWriter out, ServiceRegistry reg) {
        UserPreferences model = reg.getProject(user);
        WorkCalendar calendar = model.getCalendar();
        JSONObject json = null;
        if (calendar == null) {
            json = CalendarJsonUtil.createEmptyJson();
        } else {
            json = CalendarJsonUtil.toJsonObject(calendar);
        }
        out.print(json.toString());
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> getContexts(boolean isAdmin) {
        TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();

        Map<String, String> mapUsers = new HashMap<String, String>();
        // When the restriction is not off, the configured user map is returned directly and no
        // project lookup happens.
        if (config.isRestrictedOff(isAdmin)) {
            Collection<Project2> projects;

            // Unrestricted takes the current user's projects; otherwise projects come from the
            // configured project ids, and ids that no longer resolve to a project are dropped.
            if (config.isUnrestricted(isAdmin)) {
                projects = JiraHelper2.getCurrentUserProjects();
            } else {
                projects = new ArrayList<Project2>();
                Set<Long> ids = config.getProjectMap(isAdmin).keySet();
                for (Long id : ids) {
                    Project2 project = JiraHelper2.getProjectById(id);
                    if (project != null) {
                        projects.add(project);
                    }
                }
            }

            Collection<Issue2> users = JiraHelper2.getUsersForProjects(projects);
            for (Iterator<Issue2> i = users.iterator(); i.hasNext();) {
                Issue2 user = i.next();
                mapUsers.put(user.getKey(), user.getSummary());
            }
        } else {
            mapUsers = config.getUserMap(isAdmin);
        }
        return mapUsers;
    }

}
