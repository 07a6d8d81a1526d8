/*
 * Builds the JSON string sent to the Gantt chart for one view and project. buildGanttJson fills in
 * missing start and end dates from the view settings, then calls loadTasks. loadTasks searches
 * issues and assembles a TaskIndex wrapped in GanttChartData, whose tasks are then encoded. When
 * createSystemData is "false" the JSON carries only ganttData. Otherwise it also holds
 * license-derived system data, update-project data and, if non-empty, the chart state.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.domain.Issue2;
import com.obvelin.jira.domain.IssueKind;
import com.obvelin.jira.domain.UserContext;
import com.obvelin.jira.greenhopper.BundleWrapper;
import com.obvelin.jira.greenhopper.CalendarUtil;
import com.obvelin.jira.greenhopper.GreenHopperHelper;
import com.obvelin.jira.greenhopper.IssueSearchService;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.greenhopper.LabelFilter;
import com.obvelin.jira.greenhopper.LicenseStatus;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.TaskIndex;
import com.obvelin.jira.model.VersionTaskBuilder;
import com.obvelin.jira.views.ViewDefinition;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import net.sf.json.JSONObject;

public class GanttDataBuilder extends GanttDataBase {

    public static GanttDataBuilder create() {
        return new GanttDataBuilder();
    }

    public String buildGanttJson(ViewDefinition view, String projectKey, String createSystemData,
            Date startDate, Date endDate  ,Collection<Object> sprints)
    {
        GanttTaskBase settings = view.getSettings();
        String chartState = settings.getChartState();
        
		// Outside the fully automatic preset, a caller-supplied date wins, and only a null start
		// or end is replaced by the settings' calendar value. The start calendar is normalized
		// first; the end calendar is not.
		if (!"fullAutoPreset".equals(settings.getPreset())) {
			Calendar calendar = settings.getStartCalendar();
			CalendarUtil.normalize(calendar);
			if (startDate == null) {
				startDate = calendar.getTime();
			}
			Calendar endCalendar = settings.getEndCalendar();
			if (endDate == null) {
				endDate = endCalendar.getTime();
			}
		}
        
        // Null here means no project key was given, and the caller then gets null instead of JSON.
        GanttChartData chartData = loadTasks(view, projectKey, startDate, endDate,sprints);
        if (chartData == null) {
            return null;
        }
        String ganttData = chartData.encodeTasks(view);
        // The comparison ignores case, so "FALSE" also takes this short path, while null or any
        // other value goes on to build system data.
        if ("false".equalsIgnoreCase(createSystemData)) {
			JSONObject json = new JSONObject();
			json.put("ganttData", ganttData);
            return json.toString();
        }

        if (PluginLogger.isDebugEnabled()) {
            PluginLogger.debugWithContext("System Data" + " creating.", view);
        }
        LicenseStatus status = new LicenseStatus(view);
        IssueKind kind = JiraHelper2.getIssueKind(projectKey);
        // The kind's project ID is turned into a string, and an empty string is passed when no
        // kind exists for the key.
        String systemData = status.buildSystemData(chartData, sprints, settings.getDisplayMode()  , kind == null ? "" : kind.getProjectId()+"");

        if (PluginLogger.isDebugEnabled()) {
            PluginLogger.debugWithContext("System Data" + " created.", view);
        }

		JSONObject json = new JSONObject();
		// An empty chart state is left out of the JSON rather than written as an empty field.
		if (!chartState.equals("")) {
			json.put("ganttchartState", chartState);
		}
		json.put("systemData", systemData);

		String pUpdateProjects = BundleWrapper.toUpdateProjects(view,
				chartData.getResources());
		json.put("updateProjects", pUpdateProjects);
		json.put("ganttData", ganttData);

		return json.toString();
	}

    /**
     * Returns null for a null or empty project key, and otherwise returns chart data or throws.
     * Any exception inside is printed and rethrown as a RuntimeException that carries only the
     * message.
     */
    private GanttChartData loadTasks(ViewDefinition view, String selectedProject, Date startDate, Date endDate, Collection<Object> sprints) {
    	if (selectedProject == null || selectedProject.length() == 0)
		{
			return null;
		}
    	
        GanttTaskBase settings = view.getSettings();
        String errors = "";
        try {
        	String filter = "";
        	// A non-negative filter ID selects a saved filter's query. A negative one builds the
        	// query from the selected project and the date range.
        	long filterId = settings.getFilterId();
        	if (filterId >= 0)
        	{
				filter = IssueSearchService.buildFilterQuery(filterId, settings.getDateFormat());
        	}
        	else
        	{
            	filter = settings.buildFilter(new String[]{selectedProject}, startDate, endDate);
        	}
            UserContext user = JiraHelper2.getCurrentUser();
            boolean loadDisabled = settings.isLoadDisabled();
            // A maxResults value that is not an integer throws NumberFormatException, which the
            // catch below turns into a RuntimeException.
            int resultCount = Integer.parseInt(settings.getMaxResults()); 
            
            Collection<Issue2> issues;
            // No search runs when loading is disabled, the query is empty, or a cross-project view
            // has no current user. The empty list then flows through the same label filtering and
            // indexing.
            if (loadDisabled || filter.length() == 0 
                    || (view.isCrossProject() && JiraHelper2.getCurrentUser() == null))
        	{
            	issues = Collections.EMPTY_LIST;
        	}
        	else
        	{
        		PluginLogger.debugWithContext("Query: " + filter, view);
				issues = IssueSearchService.search(user, filter, resultCount);
        		PluginLogger.debugWithContext("Query: " + issues.size(), view);
        	}

        	issues = LabelFilter.filterByLabels(issues, settings.getLabels());
        	PluginLogger.debugWithContext("Labels filtering.", view);
        	filterLabels(issues);
            
        	// Sprint selection applies only when sprints were passed and GreenHopper is enabled.
        	if (sprints != null && GreenHopperHelper.isGreenHopperEnabled())
        	{
        		GreenHopperHelper.selectSprints(sprints, issues);
        	}
            
            TaskIndex taskIndex = buildTaskIndex(view, issues);
            
            PluginLogger.debugWithContext("Task loading.", view);

            // Kinds are gathered from every indexed task that has an issue and a kind, plus the
            // selected project's kind. This lets prepareKinds and buildVersionTasks see every kind
            // in play, and the same set becomes the chart's resources.
            HashSet<IssueKind> loadedKinds = new HashSet<IssueKind>();
            for (JiraTask task : taskIndex.getTasks())
            {
            	Issue2 issue = task.getIssue();
            	if (issue != null)
            	{
            		IssueKind kind = issue.getKind();
            		if (kind != null)
            		{
            			loadedKinds.add(kind);
            		}
            	}
            }
            
            IssueKind issueKind = JiraHelper2.getIssueKind(selectedProject);
            if (issueKind != null)
            {
            	loadedKinds.add(issueKind);
			}
        	if (!loadedKinds.isEmpty())
        	{
            	JiraHelper2.prepareKinds(view, loadedKinds, taskIndex);
        	}
            
			VersionTaskBuilder.buildVersionTasks(view, loadedKinds, taskIndex);
        	
            GanttChartData chartData = new GanttChartData();
            chartData.setGanttModel(taskIndex);

			chartData.setResources(loadedKinds);

            return chartData;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }
}
