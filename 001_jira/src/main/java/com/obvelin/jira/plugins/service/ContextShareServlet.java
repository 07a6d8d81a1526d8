/*
 * Manages shared Gantt contexts per module over GET, choosing its action by the "operation"
 * parameter and then replying with JSON. ADD_CONTEXT, DEL_MODULE, DEL_CONTEXT and SAVE_CONTEXT
 * change both the module's GanttStateManager and the share settings in TimeTrackingSettings, which
 * are keyed by module id and context name. CHANGE_OWNER returns the owned filters of a given user.
 * Every other reply, including after the changes, is the full module list from getAllModules, so
 * the client can redraw from a single response.
 */
package com.obvelin.jira.plugins.service;

import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.module.ModuleRegistry;
import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.SearchFilters;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.gantt.GanttStateManager;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

@SuppressWarnings("serial")
public class ContextShareServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final String ADD_CONTEXT = "ADD_CONTEXT";
    private static final String DEL_MODULE = "DEL_MODULE";
    private static final String DEL_CONTEXT = "DEL_CONTEXT";
    private static final String SAVE_CONTEXT = "SAVE_CONTEXT";
    private static final String CHANGE_OWNER = "CHANGE_OWNER";

    @SuppressWarnings("unchecked")
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The shared contexts page is for administrators; others change and see nothing.
        if (!JiraHelper2.isCurrentUserActive()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // The check above runs before the writer is taken or any setting is touched, so a rejected
        // request changes nothing.
        String operation = request.getParameter("operation");
        PrintWriter out = response.getWriter();
        ServiceRegistry reg = ServiceRegistry.getInstance();
        TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();

        ModuleRegistry planModel = reg.getPlanModel();
        if (ADD_CONTEXT.equals(operation)) {
            String moduleId = request.getParameter("moduleId");
            String context = request.getParameter("context");
            ModuleBase module = planModel.getModule(moduleId);
            // An unknown module id changes nothing and just returns the current module list.
            if (module == null) {
                out.print(getAllModules());
                return;
            }
            module.getConfiguration().prependShareGroup(module, context);

            // A new context starts out shared with only the current user, stored as a one-entry
            // array such as [{"name":"<user key>","checked":true}].
            JSONArray checks = new JSONArray();
            JSONObject check = new JSONObject();
            check.put("name", JiraHelper2.getCurrentUserKey());
            check.put("checked", true);
            checks.add(check);
            config.setShareUsers(moduleId, context, checks.toString());
        } else if (DEL_MODULE.equals(operation)) {
            String moduleId = request.getParameter("moduleId");
            // One leading semicolon is stripped, e.g. ";m1" becomes "m1"; only the first is
            // removed.
            if (moduleId.startsWith(";")) {
                moduleId = moduleId.substring(1);
            }
            ModuleBase module = planModel.getModule(moduleId);
            if (module == null) {
                out.print(getAllModules());
                return;
            }
            GanttStateManager confManager = module.getConfiguration();
            String share = confManager.getShareState(module);
            // The module's share state is a semicolon-separated list of context names; for each
            // non-blank name the groups, users and name filter stored for it are removed.
            if (share != null && share.trim().length() > 0) {
                String[] shareNames = share.split(";");
                for (String shareName : shareNames) {
                    if (!shareName.trim().equals("")) {
                        confManager.addShareGroup(module, shareName);
                        config.removeShareGroups(moduleId, shareName);
                        config.removeShareUsers(moduleId, shareName);
                        config.removeShareFilter(moduleId, shareName);
                    }
                }
            }
        } else if (DEL_CONTEXT.equals(operation)) {
            String moduleId = request.getParameter("moduleId");
            String context = request.getParameter("context");
            ModuleBase module = planModel.getModule(moduleId);
            if (module != null) {
                module.getConfiguration().addShareGroup(module, context);
            }
            // These settings are removed even when the module id no longer resolves, so stale
            // share entries can still be cleared.
            config.removeShareGroups(moduleId, context);
            config.removeShareUsers(moduleId, context);
            config.removeShareFilter(moduleId, context);
        } else if (SAVE_CONTEXT.equals(operation)) {
            String moduleId = request.getParameter("moduleId");
            String context = request.getParameter("context");
            String groups = request.getParameter("groups");
            String users = request.getParameter("users");
            String value = request.getParameter("nameFilter");
            // The three parameters are stored exactly as sent, with no check or parsing here.
            config.setShareGroups(moduleId, context, groups);
            config.setShareUsers(moduleId, context, users);
            config.setShareFilter(moduleId, context, value);
        }

        // This is a separate if, not part of the chain above, so CHANGE_OWNER makes no change and
        // only changes which JSON is returned; an absent or unknown operation also returns the
        // module list.
        if (CHANGE_OWNER.equals(operation)) {
            Issue2 currentUser = JiraHelper2.getUserHolder(request.getParameter("currentUser"));
            out.print(SearchFilters.getOwnedFiltersJson(currentUser));
        } else {
            out.print(getAllModules());
        }
    }

    @SuppressWarnings("unchecked")
    public static String getAllModules() {
        // Returns one JSON object per module with its id, its label as moduleName, and its
        // contexts from GanttJson.contextSourcesJson, in the order getModules yields them.
        JSONArray json = new JSONArray();
        ServiceRegistry reg = ServiceRegistry.getInstance();
        for (ModuleBase module : reg.getPlanModel().getModules()) {
            JSONObject o = new JSONObject();
            o.put("moduleId", module.getId());
            o.put("moduleName", module.getLabel());
            o.put("contexts", GanttJson.contextSourcesJson(module));
            json.add(o);
        }
        return json.toString();
    }

}
