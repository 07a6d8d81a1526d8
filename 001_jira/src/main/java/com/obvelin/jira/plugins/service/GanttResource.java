/*
 * REST resource for the chart front end: each endpoint takes query parameters or a JSON body,
 * looks up a chart module, hands the work to GanttService, an action class or a helper, and
 * returns the result as a text response. Most endpoints first call initPlugin, which runs
 * initSlots on the registry's resource model, and then write their inputs to GanttLog when debug
 * logging is on. Modules come from the plan model of the ServiceRegistry singleton, through
 * getChart or, in loadChart, through createModule. Exceptions caught in a handler become error
 * JSON from ErrorResponses, and the error builder used differs from one endpoint to the next. The
 * one piece of instance state is chartHelper, which is passed to chart building and to most update
 * calls.
 */
package com.obvelin.jira.plugins.service;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.obvelin.jira.RuntimeMarker;
import com.obvelin.jira.core.DependencySchedule;
import com.obvelin.jira.core.ErrorResponses;
import com.obvelin.jira.core.GanttIssueActions;
import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.LicenseUtil;
import com.obvelin.jira.core.TaskUtils;
import com.obvelin.jira.core.VersionUtils;
import com.obvelin.jira.calendar.CalendarInfo;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.license.License;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.module.ModuleRegistry;
import com.obvelin.jira.plugins.GanttDataBuilder;
import com.obvelin.jira.plugins.GanttLog;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.service.gantt.GanttService;
import com.obvelin.jira.portfoliotracking.PortfolioTrackingAction;
import com.obvelin.jira.project.ProjectPortfolioAction;
import com.obvelin.jira.reportertracking.ReporterTrackingAction;
import com.obvelin.jira.resourceplanning.ResourcePlanningAction;
import com.obvelin.jira.resourcetracking.ResourceTrackingAction;
import com.obvelin.jira.teamschedule.TeamScheduleAction;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

@Path("/update")
@AnonymousAllowed
@RuntimeMarker
public class GanttResource {

    /**
     * The one builder this resource passes to buildGanttJson in loadChart and to the GanttService
     * update calls, so every one of them renders task JSON with the same instance.
     */
    private GanttDataBuilder chartHelper = new GanttDataBuilder();

    /**
     * loadChart reads moduleId, moduleData and init with getString, so these keys are required. It
     * reads context, startDate and endDate with optString, which gives an empty string when a key
     * is absent.
     */
    @POST
    @AnonymousAllowed
    @Path("/loadChart")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String loadChart(final String jsonData) {
        // Both bounds stay null unless the client sends a usable value, and the null is then
        // passed to every builder below.
        Date startDate = null;
        Date endDate = null;

        // The body is parsed before the try block and cast to a JSONObject. A parse failure, a
        // missing required key or a bad date number therefore does not reach the permission-error
        // mapping at the end.
        JSONObject reqObj = (JSONObject) JSONSerializer.toJSON(jsonData);
        String moduleId = reqObj.getString("moduleId");
        String moduleData = reqObj.getString("moduleData");
        String init = reqObj.getString("init");
        String context = reqObj.optString("context");
        String strStartDate = reqObj.optString("startDate");
        String strEndDate = reqObj.optString("endDate");
        // A blank value or the literal text "null" leaves the bound unset. Any other value is read
        // as epoch milliseconds, so "5000" becomes a Date five seconds after the epoch.
        // Non-numeric text throws NumberFormatException here.
        if (strStartDate != null && strStartDate.trim().length() > 0 && !"null".equals(strStartDate.trim())){
            long time = Long.parseLong(strStartDate);
            startDate = new Date(time);
        }
        // The end bound uses the same parsing rule as the start bound.
        if (strEndDate != null && strEndDate.trim().length() > 0 && !"null".equals(strEndDate.trim())){
            long time = Long.parseLong(strEndDate);
            endDate = new Date(time);
        }
        ServiceRegistry services = ServiceRegistry.getInstance();
        // This is the same initSlots call that initPlugin makes in the other endpoints, written
        // out inline here.
        services.getResourceModel().initSlots();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("loadChart: in jsonData = " + jsonData);
        }
        String data;

        // Only RuntimeException is caught, and it is turned into permission-error JSON instead of
        // the edit-screen or create-screen forms used elsewhere.
        try {
            ModuleRegistry planModel = services.getPlanModel();
            // These four ids each build a new module from the request context with createModule,
            // rather than looking up a stored one, and render it through chartHelper. The four
            // branches do the same work.
            if ("p-pj".equals(moduleId)) {
                ModuleBase module = planModel.createModule(moduleId, context);
                data = chartHelper.buildGanttJson(module, moduleData, init, startDate, endDate);
            } else if ("r-pj".equals(moduleId)) {
                ModuleBase module = planModel.createModule(moduleId, context);
                data = chartHelper.buildGanttJson(module, moduleData, init, startDate, endDate);
            } else if ("t-pj".equals(moduleId)) {
                ModuleBase module = planModel.createModule(moduleId, context);
                data = chartHelper.buildGanttJson(module, moduleData, init, startDate, endDate);
            } else if ("p-sp".equals(moduleId)) {
                ModuleBase module = planModel.createModule(moduleId, context);
                data = chartHelper.buildGanttJson(module, moduleData, init, startDate, endDate);
            } else if ("p-pf".equals(moduleId)) {
                // These six ids skip module lookup. A new action object is created for each
                // request, and its refresh receives moduleData, init, context and both bounds in
                // that order.
                data = new ProjectPortfolioAction().refresh(moduleData, init, context, startDate, endDate);
            } else if ("p-rs".equals(moduleId)) {
                data = new ResourcePlanningAction().refresh(moduleData, init, context, startDate, endDate);
            } else if ("p-ts".equals(moduleId)) {
                data = new TeamScheduleAction().refresh(moduleData, init, context, startDate, endDate);
            } else if ("r-tr".equals(moduleId)) {
                data = new ReporterTrackingAction().refresh(moduleData, init, context, startDate, endDate);
            } else if ("t-pf".equals(moduleId)) {
                data = new PortfolioTrackingAction().refresh(moduleData, init, context, startDate, endDate);
            } else if ("t-rs".equals(moduleId)) {
                data = new ResourceTrackingAction().refresh(moduleData, init, context, startDate, endDate);
            } else {
                // Any other id uses an existing module from the plan model. Ids starting with
                // "g-pf" or "g-rs" get tracking data, with context passed last. Any other id
                // produces null.
                ModuleBase module = planModel.getModule(moduleId);
                if (moduleId.startsWith("g-pf")) {
                    data = GanttService.getPortfolioTrackingData(module, init, startDate, endDate, context);
                } else if (moduleId.startsWith("g-rs")) {
                    data = GanttService.getResourceTrackingData(module, init, startDate, endDate, context);
                } else {
                    data = null;
                }
            }
            // A null result becomes "[]", so the client always gets a JSON array rather than an
            // empty body. Only non-null results are logged.
            if (data == null) {
                data = "[]";
            } else {
                if (GanttLog.isDebugEnabled()) {
                    GanttLog.debug("loadChart: out data = " + data);
                }
            }
        } catch (RuntimeException ex) {
			data = ErrorResponses.buildPermissionErrorJson(ex);
        }
        return data;
    }

    /**
     * resizeTask passes the new start, end, duration and original end to updateTaskSchedule as raw
     * strings, without parsing them. The module lookup is inside the try, so a lookup failure also
     * comes back as edit-screen error JSON.
     */
    @GET
    @AnonymousAllowed
    @Path("/resizeTask")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String resizeTask(@QueryParam("moduleId") String moduleId, @QueryParam("taskId") String taskId,
                             @QueryParam("startDate") String strStartDate, @QueryParam("endDate") String strEndDate, @QueryParam("duration") String duration, @QueryParam("originalEndDate") String originalEndDate) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("resizeTask: moduleData = " + moduleId + ", taskId = " + taskId + ", startDate = "
                    + GanttLog.formatDate(strStartDate) + ", endDate = " + GanttLog.formatDate(strEndDate) + ", duration = " + duration + ", originalEndDate = " + originalEndDate);
        }
        try {
            ModuleBase module = getChart(moduleId);
            return GanttService.updateTaskSchedule(chartHelper, module, taskId,
                    strStartDate, strEndDate, duration, originalEndDate);
        } catch (Exception e) {
            return ErrorResponses.buildEditScreenErrorJsonAlt(e);
        }
    }

    /**
     * Shared first step for most endpoints. It prepares the resource model's slots before any
     * module or service call.
     */
    private void initPlugin() {
        ServiceRegistry services = ServiceRegistry.getInstance();
        services.getResourceModel().initSlots();
    }

    /**
     * Looks up an existing module by id in the plan model, unlike the createModule path in
     * loadChart. The result is not null-checked here, so each caller relies on the service call to
     * handle an unknown id.
     */
    private static ModuleBase getChart(String moduleId) {
        return ServiceRegistry.getInstance().getPlanModel().getModule(moduleId);
    }

    /**
     * resizeProgressbar passes percentDone through unparsed, so range or format checks belong to
     * updateIssueField. Any exception becomes edit-screen error JSON.
     */
    @GET
    @AnonymousAllowed
    @Path("/resizeProgressbar")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String resizeProgressbar(@QueryParam("moduleId") String moduleId, @QueryParam("taskId") String taskId,
                                    @QueryParam("percentDone") String percentDone) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("resizeProgressbar: moduleData = " + moduleId + ", taskId = " + taskId
                    + ", percentDone = " + percentDone);
        }

        try {
            ModuleBase module = getChart(moduleId);
            return GanttService.updateIssueField(chartHelper, module, taskId, percentDone);
        } catch (Exception e) {
            return ErrorResponses.buildEditScreenErrorJsonAlt(e);
        }

    }

    /**
     * dragTask goes straight to the module lookup without calling initPlugin. It passes
     * scheduleType along with the new start and end strings to updateScheduledTask.
     */
    @GET
    @AnonymousAllowed
    @Path("/dragTask")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String dragTask(@QueryParam("moduleId") String moduleId, @QueryParam("taskId") String taskId,
                           @QueryParam("startDate") String strStartDate, @QueryParam("endDate") String strEndDate, @QueryParam("scheduleType") String scheduleType) {
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("dragTask: moduleData = " + moduleId + ", taskId = " + taskId + ", startDate = "
                    + GanttLog.formatDate(strStartDate) + ", endDate = " + GanttLog.formatDate(strEndDate) + ", scheduleType = " + scheduleType);
        }
        try {
            final ModuleBase module = getChart(moduleId);
            return GanttService.updateScheduledTask(chartHelper, module, taskId, strStartDate, strEndDate, scheduleType);
        } catch (Exception e) {
            return ErrorResponses.buildEditScreenErrorJsonAlt(e);
        }

    }

    /**
     * allAssignees has no try block, so a failure in the lookup or in getProjectsJson goes to the
     * REST runtime rather than to an ErrorResponses builder.
     */
    @GET
    @AnonymousAllowed
    @Path("/allAssignees")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String allAssignees(@QueryParam("moduleId") String moduleId) {
        initPlugin();
        return GanttService.getProjectsJson(chartHelper, getChart(moduleId));
    }

    /**
     * createWorkLog passes every worklog field to toJsonForTask as a raw string, including the
     * time logged, the estimate adjustment and the new estimate. Failures are reported with
     * buildErrorJson, not with the edit-screen form.
     */
    @GET
    @AnonymousAllowed
    @Path("/createWorkLog")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String createWorkLog(@QueryParam("moduleId") String moduleId,
                                @QueryParam("issueId") String issueId, @QueryParam("comment") String comment,
                                @QueryParam("commentLevel") String commentLevel,
                                @QueryParam("startDate") String strStartDate, @QueryParam("newEstimate") String newEstimate,
                                @QueryParam("adjustmentAmount") String adjustmentAmount,
                                @QueryParam("timeLogged") String timeLogged,
                                @QueryParam("adjustEstimate") String adjustEstimate) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("createWorkLog: moduleData = " + moduleId + ", issueId = " + issueId
                    + ", comment = " + comment + ", commentLevel = " + commentLevel + ", startDate = "
                    + GanttLog.formatDate(strStartDate) + ", newEstimate = " + newEstimate + ", adjustmentAmount = "
                    + adjustmentAmount + ", timeLogged = " + timeLogged + ", adjustEstimate = " + adjustEstimate);
        }
        try {
            ModuleBase module = getChart(moduleId);
            return GanttService.toJsonForTask(chartHelper, module, issueId, comment, commentLevel,
                    strStartDate, newEstimate, adjustmentAmount, timeLogged, adjustEstimate);
        } catch (Exception e) {
            return ErrorResponses.buildErrorJson(e);
        }

    }

    /**
     * The taskId text goes to removeTasks unchanged. There is no try block here.
     */
    @GET
    @AnonymousAllowed
    @Path("/deleteTask")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String deleteTask(@QueryParam("moduleId") String moduleId, @QueryParam("taskId") String taskId) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("deleteTask: moduleData = " + moduleId + ", taskId = " + taskId);
        }
        return GanttService.removeTasks(chartHelper, getChart(moduleId), taskId);
    }

    /**
     * createTasks gives the whole JSON body to createIssues and does no module lookup in this
     * method. Failures are reported as create-screen error JSON.
     */
    @POST
    @AnonymousAllowed
    @Path("/createTasks")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String createTasks(final String jsonData) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("createTasks: jsonData = " + jsonData);
        }
        try {
            return GanttService.createIssues(chartHelper, jsonData);
        } catch (Exception e) {
            return ErrorResponses.buildCreateScreenErrorJson(e);
        }
    }

    /**
     * copyTask sends its body to GanttService.createTasks rather than createIssues, and reports
     * errors with the same create-screen builder as createTasks.
     */
    @POST
    @AnonymousAllowed
    @Path("/copyTask")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String copyTask(final String jsonData) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("copyTask: jsonData = " + jsonData);
        }
        try {
            return GanttService.createTasks(chartHelper, jsonData);
        } catch (Exception e) {
            return ErrorResponses.buildCreateScreenErrorJson(e);
        }
    }

    @GET
    @AnonymousAllowed
    @Path("/createComponent")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String createComponent(@QueryParam("moduleId") String moduleId, @QueryParam("projectKey") String projectKey,
                                  @QueryParam("parentComponent") String parentComponent, @QueryParam("name") String name,
                                  @QueryParam("defaultAssignee") String defaultAssignee, @QueryParam("description") String description,
                                  @QueryParam("showEmptyGroupByEnable") String showEmptyGroupByEnable,
                                  @QueryParam("lead") String lead) {

        // The grouping preference is written before initPlugin runs, and only when the flag equals
        // "true" ignoring case. "TRUE" sets it, while "yes" or an absent flag leaves it alone.
        // moduleId is used only here and in the log line.
        if ("true".equalsIgnoreCase(showEmptyGroupByEnable)) {
            GanttService.setPreference(moduleId, "gantt-group-components", true);
        }

        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("createComponent: moduleId = " + moduleId + ", projectKey = " + projectKey + ", parentComponent = "
                    + parentComponent + ", name = " + name + ", defaultAssignee = " + defaultAssignee
                    + ", description = " + description + ", showEmptyGroupByEnable = " + showEmptyGroupByEnable + ", lead = "
                    + lead);
        }
        // The component is created from the project key and form fields alone. The result string
        // of createComponent is returned as is, with no try block around it.
        return GanttService.createComponent(projectKey, name, parentComponent, lead, defaultAssignee, description);
    }

    /**
     * deleteVersion uses moduleId only for logging. Deletion works from versionId alone through
     * VersionUtils.
     */
    @GET
    @AnonymousAllowed
    @Path("/deleteVersion")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String deleteVersion(@QueryParam("moduleId") String moduleId, @QueryParam("versionId") String versionId) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("deleteVersion: moduleId = " + moduleId + ", versionId = " + versionId);
        }
        return VersionUtils.deleteVersion(versionId);
    }

    @POST
    @AnonymousAllowed
    @Path("/createVersion")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String createVersion(final String jsonData) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("createVersion: jsonData = " + jsonData);
        }
        return GanttService.getVersionsJson(jsonData);
    }

    @GET
    @AnonymousAllowed
    @Path("/actionDependency")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String actionDependency(@QueryParam("moduleId") String moduleId, @QueryParam("from") String from,
                                   @QueryParam("to") String to, @QueryParam("type") String type, @QueryParam("action") String action) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("actionDependency: moduleId = " + moduleId + ", from = " + from + ", to = "
                    + to + ", type = " + type + ", action = " + action);
        }
        // Holds the text returned by addDependency, and is set only on the "Add" path.
        String dependency = null;
        try {
            ModuleBase module = getChart(moduleId);
            // The client's from and to values are resolved through the module into issue
            // identifiers before any dependency call, so both calls and the returned JSON refer to
            // the resolved values.
            String issueFrom = TaskUtils.resolveText(module, from);
            String issueTo = TaskUtils.resolveText(module, to);
            // The match on action is exact and case-sensitive. A null action throws
            // NullPointerException, which the catch turns into error JSON.
            if (action.equals("Add")) {
                dependency = DependencySchedule.addDependency(issueFrom, issueTo, type);
                // A non-null result from addDependency is returned as a quoted string built by
                // concatenation, so abc becomes "abc". No JSON escaping is applied to it.
                if (dependency != null) {
                    return "\"" + dependency + "\"";
                }
            } else if (action.equals("Delete")) {
                DependencySchedule.removeDependency(issueFrom, issueTo, type);
            }
            // Reached after a delete, after an add that returned null, or for any other action
            // value. It returns fresh JSON for both endpoint issues so the client can redraw them.
            return GanttService.toIssuesJson(chartHelper, module, new String[]{issueFrom, issueTo});
        } catch (Exception e) {
            return ErrorResponses.buildErrorJson(e);
        }
    }

    @POST
    @AnonymousAllowed
    @Path("/updateChartField")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String updateChartField(final String jsonData) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("updateChartField: jsonData = " + jsonData);
        }
        // "[]" is returned when the body parses to null. Otherwise it is replaced by the result of
        // whichever operation runs.
        String json = "[]";
        JSONObject values = (JSONObject) JSONSerializer.toJSON(jsonData);

        if (values != null) {
            String moduleId = values.getString("moduleId");
            String operation = values.getString("operation");
            String taskId = values.getString("taskId");

            // The module lookup and the resolveText call sit outside the try block, so only
            // failures in the operation itself come back as edit-screen error JSON.
            ModuleBase module = getChart(moduleId);

            String issueId = TaskUtils.resolveText(module, taskId);
            try {
                // The four operation names are matched exactly and case-sensitively. Any other
                // name, together with the whole parsed body, goes to updateTaskProperty, which
                // reads its own keys from values.
                if (operation.equals("Name")) {
                    json = GanttIssueActions.updateIssueSummary(issueId, values.getString("summary"));
                } else if (operation.equals("Responsible")) {
                    String responsible = values.getString("responsible");
                    final String name = GanttIssueActions.updateIssueAssignee(issueId, responsible);
                    // The reply is built by concatenation with an unquoted key and single quotes.
                    // An assignee named Ann gives {result:'Ann'}.
                    json = "{result:'" + name + "'}";
                } else if (operation.equals("Priority")) {
                    json = GanttIssueActions.updateIssuePriority(issueId, values.getString("priority"));
                } else if (operation.equals("Status")) {
                    String status = values.getString("status");
                    String oldStatus = values.getString("oldstatus");
                    // The status update receives both the requested status and the status the
                    // client last displayed.
                    json = GanttIssueActions.updateIssueStatus(issueId, status, oldStatus);
                } else {
                    json = GanttService.updateTaskProperty(chartHelper, module, operation, issueId, values);
                }
            } catch (Exception e) {
                return ErrorResponses.buildEditScreenErrorJsonAlt(e);
            }

        }
        return json;
    }

    @POST
    @AnonymousAllowed
    @Path("/procRankChange")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String procRankChange(final String jsonData) {

        initPlugin();

        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("procRankChange: jsonData = " + jsonData);
        }
        try {
            return GanttService.applyRanks(chartHelper, jsonData);
        } catch (Exception e) {
            return ErrorResponses.buildEditScreenErrorJsonAlt(e);
        }

    }

    @GET
    @AnonymousAllowed
    @Path("/processContextChange")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String processContextChange(@QueryParam("moduleId") String moduleId,
                                       @QueryParam("operation") String operation, @QueryParam("oldContextName") String oldContextName,
                                       @QueryParam("context") String context, @QueryParam("contextName") String contextName) {

        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("processContextChange: moduleId = " + moduleId + ", operation = " + operation
                    + ", oldContextName = " + oldContextName + ", context = " + context + ", contextName = " + contextName);
        }
        ModuleBase module = getChart(moduleId);
        // A non-empty context replaces the module's loaded settings before the operation runs, so
        // the update applies to that context's settings. A null or empty context keeps whatever
        // the module already holds.
        if (context != null && context.length() > 0) {
            module.loadSettingsFor(context);
        }
        // String.valueOf turns any result into text, so a null result is sent as "null".
        return String.valueOf(GanttService.updateChartSettings(module, operation, oldContextName, contextName));
    }

    @GET
    @AnonymousAllowed
    @Path("/saveContext")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String saveContext(@QueryParam("moduleId") String moduleId, @QueryParam("isShareContext") String isShareContext,
                              @QueryParam("name") String name, @QueryParam("data") String data) {


        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("saveContext: moduleId = " + moduleId + ", isShareContext = " + isShareContext
                    + ", name = " + name + ", data = " + data);
        }
        // saveContext passes the share flag, name and data as raw strings to setContextVisibility,
        // with no try block.
        return GanttService.setContextVisibility(getChart(moduleId), isShareContext, name, data);
    }


    @GET
    @AnonymousAllowed
    @Path("/loadContext")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String loadContext(@QueryParam("moduleId") String moduleId, @QueryParam("isShareContext") String isShareContext,
                              @QueryParam("name") String name) {

        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("loadContext: moduleId = " + moduleId + ", isShareContext = " + isShareContext
                    + ", name = " + name);
        }
        // loadContext returns the stored context state for the module, chosen by the share flag
        // and name, unchanged.
        return GanttService.getModuleContextState(getChart(moduleId), isShareContext, name);
    }

    @GET
    @AnonymousAllowed
    @Path("/updatePersonalSchedule")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String updatePersonalSchedule(@QueryParam("workingDays") String workingDays,
                                         @QueryParam("nonWorkingDays") String nonWorkingDays,
                                         @QueryParam("nonWorkingColor") String nonWorkingColor,
                                         @QueryParam("weekends") String weekends,
                                         @QueryParam("dailyScheduleString") String dailyScheduleString) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("updatePersonalSchedule: workingDays = " + workingDays + ", nonWorkingDays = "
                    + nonWorkingDays + ", nonWorkingColor = " + nonWorkingColor + ", weekends = " + weekends + ", dailyScheduleString = " + dailyScheduleString);
        }
        // The calendar update always targets the registry's default project, whatever module the
        // client shows. The empty string is returned in every case that does not throw.
        ServiceRegistry.getInstance().getDefaultProject().updateCalendar(workingDays, nonWorkingDays, nonWorkingColor, weekends, dailyScheduleString);
        return "";
    }

    @GET
    @AnonymousAllowed
    @Path("/updateIssueTimeType")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String updateIssueTimeType(@QueryParam("moduleId") String moduleId,
                                      @QueryParam("convertTaskIds") String convertTaskIds, @QueryParam("type") String type) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("updateIssueTimeType: moduleId = " + moduleId + ", convertTaskIds = "
                    + convertTaskIds + ", type = " + type);
        }
        // The id list in convertTaskIds is passed as one string, so splitting and validating it is
        // left to applyTaskValue.
        return GanttService.applyTaskValue(chartHelper, getChart(moduleId), convertTaskIds, type);
    }

    @POST
    @AnonymousAllowed
    @Path("/updateScheduled")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String updateScheduled(final String jsonData) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("updateScheduled: jsonData = " + jsonData);
        }
        try {
            // updateScheduled passes the raw body to scheduleTasks. Any exception becomes
            // edit-screen error JSON.
            return GanttService.scheduleTasks(chartHelper, jsonData);
        } catch (Exception e) {
            return ErrorResponses.buildEditScreenErrorJsonAlt(e);
        }
    }

    @POST
    @AnonymousAllowed
    @Path("/updateReScheduled")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String updateReScheduled(final String jsonData) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("updateReScheduled: jsonData = " + jsonData);
        }
        try {
            // updateReScheduled uses rescheduleTasks but follows the same pattern as
            // updateScheduled, including the error form.
            return GanttService.rescheduleTasks(chartHelper, jsonData);
        } catch (Exception e) {
            return ErrorResponses.buildEditScreenErrorJsonAlt(e);
        }
    }

    @POST
    @AnonymousAllowed
    @Path("/dropTask")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String dropTask(final String jsonData) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("dropTask: jsonData = " + jsonData);
        }
        try {
            // dropTask uses buildEditScreenErrorJson, not the Alt variant used by the neighbouring
            // update endpoints. The move result is converted with String.valueOf.
            return String.valueOf(GanttService.moveIssues(chartHelper, jsonData));
        } catch (Exception e) {
            return ErrorResponses.buildEditScreenErrorJson(e);
        }
    }

    @GET
    @AnonymousAllowed
    @Path("/licenseDump")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String licenseDump() {
        // licenseDump neither calls initPlugin nor logs. It returns the report text from
        // LicenseUtil directly.
        return LicenseUtil.buildLicenseReport();
    }


    @GET
    @AnonymousAllowed
    @Path("/getGadgetGanttChart")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String getGadgetGanttChart(@QueryParam("moduleId") String moduleId) {
        // The empty string is the reply both when the check fails and when the id has neither
        // prefix.
        String json = "";
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("getGadgetGanttChart: moduleId = " + moduleId);
        }
        ServiceRegistry services = ServiceRegistry.getInstance();
        // The check combines the current user holder with the restricted-license flag. Only a true
        // result allows a module lookup at all.
        boolean hasPermission = services.getConfig().hasHolidayFor(JiraHelper2.getCurrentUserHolder(), LicenseUtil.isRestricted());
        if (hasPermission) {
            ModuleBase module = getChart(moduleId);
            // Only ids starting with "g-pf" or "g-rs" produce output, the same prefixes loadChart
            // uses for tracking data.
            if (moduleId.startsWith("g-pf") || moduleId.startsWith("g-rs")) {
                json = GanttService.getSystemStatus(module);
            }
        }
        return json;
    }

    @GET
    @AnonymousAllowed
    @Path("/procSettingMode")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String procSettingMode(@QueryParam("moduleId") String moduleId,
                                  @QueryParam("selectContext") String selectContext, @QueryParam("resetContext") String resetContext,
                                  @QueryParam("settingMode") String settingMode) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("procSettingMode: moduleId = " + moduleId + ", selectContext = " + selectContext
                    + ", resetContext = " + resetContext + ", settingMode = " + settingMode);
        }
        return GanttService.getContextState(getChart(moduleId), selectContext,
                resetContext, settingMode);
    }

    @GET
    @AnonymousAllowed
    @Path("/procKeepAlive")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String procKeepAlive(@QueryParam("moduleId") String moduleId) {
        // procKeepAlive ignores moduleId. It only runs initPlugin and returns an empty JSON array.
        initPlugin();
        return "[]";
    }

    @GET
    @AnonymousAllowed
    @Path("/getAllCustomFields")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String getAllCustomFields(@QueryParam("projectIds") String projectIds) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("getAllCustomFields: projectIds = " + projectIds);
        }
        // A Set gathers the projects, so a project listed twice is kept once, according to the
        // equals method of Project2.
        Set<Project2> projects = new HashSet<Project2>();
        // The comma list is split and trimmed, and empty entries are skipped, so "10, ,12" looks
        // up 10 and 12. A non-numeric entry throws NumberFormatException, and no try block catches
        // it. A null projectIds throws NullPointerException at the split.
        String[] ids = projectIds.split(",");
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i].trim();
            if (!id.equals("")) {
                long projectId = Long.parseLong(id);
                Project2 project = JiraHelper2.getProjectById(projectId);
                // Ids with no matching project are skipped without any error entry in the output.
                if (project != null) {
                    projects.add(project);
                }
            }
        }
        return ServiceRegistry.getInstance().getSessionHelper().getFilteredFieldsJson(projects);
    }

    @GET
    @AnonymousAllowed
    @Path("/getAssignees")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String getAssignees(@QueryParam("projectIds") String projectIds) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("getAssignees: projectIds = " + projectIds);
        }
        // Output is one JSON object keyed by the trimmed id text. For "10,10" the second write
        // replaces the first, leaving a single key.
        JSONObject json = new JSONObject();
        String[] ids = projectIds.split(",");
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i].trim();
            if (!id.equals("")) {
                long projectId = Long.parseLong(id);
                Project2 project = JiraHelper2.getProjectById(projectId);
                if (project != null) {
                    Collection users = project.getAssignableUsers();
                    json.put(id, GanttJson.usersToJson(users));
                }
            }
        }
        return json.toString();
    }

    @GET
    @AnonymousAllowed
    @Path("/getVersions")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String getVersions(@QueryParam("projectIds") String projectIds,
                              @QueryParam("all") String all, @QueryParam("doneScope") String doneScope) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("getVersions: projectIds = " + projectIds + ", all = " + all + ", doneScope = " + doneScope);
        }
        JSONObject json = new JSONObject();
        String[] ids = projectIds.split(",");
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i].trim();
            if (!id.equals("")) {
                long projectId = Long.parseLong(id);
                Project2 project = JiraHelper2.getProjectById(projectId);
                if (project != null) {
                    Collection users = null;
                    // Only the exact lowercase "true" selects getTasks. Any other value, including
                    // "TRUE" or an absent parameter, selects unreleased versions. This differs
                    // from the case-insensitive flag test in createComponent.
                    if ("true".equals(all)) {
                        users = project.getTasks();
                    } else {
                        users = project.getUnreleasedVersions();
                    }
                    // versionsToJson gets the project and doneScope along with the chosen
                    // collection, so whatever doneScope filters is applied there.
                    json.put(id, GanttJson.versionsToJson(users, project, doneScope));
                }
            }
        }
        return json.toString();
    }

    @GET
    @AnonymousAllowed
    @Path("/getComponents")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String getComponents(@QueryParam("projectIds") String projectIds,
                                @QueryParam("doneScope") String doneScope) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("getComponents: projectIds = " + projectIds + ", doneScope = " + doneScope);
        }
        JSONObject json = new JSONObject();
        String[] ids = projectIds.split(",");
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i].trim();
            if (!id.equals("")) {
                long projectId = Long.parseLong(id);
                Project2 project = JiraHelper2.getProjectById(projectId);
                if (project != null) {
                    // getComponents takes every component of each project, and doneScope is passed
                    // to componentsToJson as with versions.
                    Collection users = project.getAllComponents();
                    json.put(id, GanttJson.componentsToJson(users, project, doneScope));
                }
            }
        }
        return json.toString();
    }

    @GET
    @AnonymousAllowed
    @Path("/getCalendar")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String getCalendar(@QueryParam("assignee") String assignee) {
        initPlugin();
        // When a license exists and isValidFor accepts the assignee, the method returns an empty
        // string before any calendar lookup. With no license it always goes on to the lookup.
        License license = ServiceRegistry.getInstance().getHelper().getLicense();
        if (license != null) {
            if (license.isValidFor(assignee)) {
                if (GanttLog.isDebugEnabled()) {
                    GanttLog.debug("getCalendar: free assignee = " + assignee);
                }
                return "";
            }
        }
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("getCalendar: assignee = " + assignee);
        }
        JSONObject json = new JSONObject();
        // The calendar for the assignee comes from the registry, and it is not null-checked before
        // isDefault is called.
        CalendarInfo calendar = ServiceRegistry.getInstance().getIssueAdapter(assignee);
        boolean state = calendar.isDefault();
        // A default calendar returns an empty string. A non-default one whose toJson gives null
        // produces an empty object "{}". Otherwise the reply has one key, the assignee, holding
        // the calendar text.
        if (!state) {
            String calendarValue = calendar.toJson();
            if (calendarValue != null) {
                json.put(assignee, calendarValue);
            }
        } else {
            return "";
        }
        return json.toString();
    }

    @POST
    @AnonymousAllowed
    @Path("/saveShareContextState")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String saveShareContextState(final String jsonData) {
        initPlugin();
        if (GanttLog.isDebugEnabled()) {
            GanttLog.debug("updateReScheduled: jsonData = " + jsonData);
        }
        // moduleId, data and name are read with getString, so all three keys must be present.
        JSONObject values = (JSONObject) JSONSerializer.toJSON(jsonData);
        String moduleId = values.getString("moduleId");
        String data = values.getString("data");
        String name = values.getString("name");
        // The module is looked up and the shared context saved only when data is non-empty. "true"
        // is returned in every case that does not throw, including when nothing was saved.
        if (data != null && !data.equals("")) {
            ModuleBase module = getChart(moduleId);
            module.getConfiguration().saveShareContext(module, name, data);
        }
        return "true";
    }
}
