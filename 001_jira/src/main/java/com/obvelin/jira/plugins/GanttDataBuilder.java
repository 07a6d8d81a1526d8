/*
 * Builds the JSON payload for a Gantt chart of one project. buildGanttJson first settles the date
 * range from the module settings. loadTasks then picks a JQL query, either a saved filter or one
 * built from project and dates, and searches, filters by labels and hands the keys to
 * addLinkedIssues. It then builds and schedules a task model over every project involved and
 * returns a TaskEncoder holding that model and project set. The caller encodes the model and,
 * unless system data is turned off, wraps it with system data, the chart state and a project map
 * derived from that set. The allocations collection is passed through loadTasks and then to the
 * system-data builder.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.core.DataStoreFacade;
import com.obvelin.jira.core.DateUtils;
import com.obvelin.jira.core.ErrorResponses;
import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.SearchFilters;
import com.obvelin.jira.core.SystemConfigBuilder;
import com.obvelin.jira.core.TaskIdentifiers;
import com.obvelin.jira.data.Allocation;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.ScheduleBuilder;
import com.obvelin.jira.model.TaskRegistry;
import com.obvelin.jira.module.ModuleBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.sf.json.JSONObject;

public class GanttDataBuilder extends AbstractLinkedIssueCollector {

	public static GanttDataBuilder create() {
		return new GanttDataBuilder();
	}

	/**
	 * Returns a JSON string, or null when the project key is null or empty; with includeSystemData
	 * "false" (any case) it holds only ganttData, otherwise system data, the project map and any
	 * chart state are added.
	 */
	public String buildGanttJson(ModuleBase module, String projectKey, String includeSystemData, Date startDate, Date endDate) {
		GanttSettings settings = module.getSettings();
		// Serialized chart state; it is added as ganttchartState only when it is non-empty.
		String splitter = settings.toJson();
		
		Collection<Allocation> allocations = new ArrayList<Allocation>();
		
		// Under the fullAutoPreset view, null dates stay null and reach loadTasks as given.
		// Otherwise a missing start defaults to the configured load start moved to a Monday, and a
		// missing end defaults to the load end. Dates passed in always win.
		if (!"fullAutoPreset".equals(settings.getPresetView())) {
			Calendar calendar = settings.getLoadStartDate();
			DateUtils.moveToMonday(calendar);

			if (startDate == null) {
				startDate = calendar.getTime();
			}

			Calendar endDate2 = settings.getLoadEndDate();
			if (endDate == null) {
				endDate = endDate2.getTime();
			}
		}
		
		TaskEncoder ganttJson = loadTasks(module, projectKey, startDate, endDate, allocations);
		// Only a null or empty project key yields null here; other failures throw from loadTasks.
		if (ganttJson == null) {
			return null;
		}
		String jsonData = ganttJson.toJson(module);
		
		// Any casing of "false", e.g. "FALSE", returns an object with ganttData alone. Null or any
		// other value goes on to add system data.
		if ("false".equalsIgnoreCase(includeSystemData)) {
			JSONObject json = new JSONObject();
			json.put("ganttData", jsonData);
			return json.toString();
		}

		if (GanttLog.isDebugEnabled()) {
			GanttLog.debugTask("System Data creating.", module);
		}

		SystemConfigBuilder handler = new SystemConfigBuilder(module);
		com.obvelin.jira.data.Project2 project = JiraHelper2.getProjectByKeyOrId(projectKey);
		// The project id is passed as text, or as an empty string when the key matches no project.
		String configData = handler.buildSystemJson(ganttJson, allocations, settings.isBaseline(), project == null ? "" : "" + project.getId());

		if (GanttLog.isDebugEnabled()) {
			GanttLog.debugTask("System Data created.", module);
		}

		JSONObject jsonObjectResult = new JSONObject();
		if (!splitter.equals("")) {
			jsonObjectResult.put("ganttchartState", splitter);
		}
		jsonObjectResult.put("systemData", configData);
		// Built from the project set that loadTasks stored as links.
		jsonObjectResult.put("updateProjects", GanttJson.toProjectMap(module, ganttJson.getLinks()));
		jsonObjectResult.put("ganttData", jsonData);
		jsonData = jsonObjectResult.toString();
		return jsonData;
	}

	private TaskEncoder loadTasks(ModuleBase module, String projectKey, final Date startDate, final Date endDate, Collection<Allocation> allocations) {
		if (projectKey == null || projectKey.length() == 0) {
			return null;
		}
		GanttSettings config = module.getSettings();
		String jql = "";
		try {
			// A filter id of zero or more selects the saved filter's query. A negative id builds
			// JQL from the project key and the date range.
			long filterId = config.getNamedFilterId();
			if (filterId >= 0) {
				jql = SearchFilters.getFilterQuery(Long.valueOf(filterId), config.getNamedFilter());
			} else {
				jql = config.buildQuery(new String[] { projectKey }, startDate, endDate);
			}
			boolean useSub = config.isSettingMode();
			Issue2 user = JiraHelper2.getCurrentUserHolder();
			// A non-numeric setting throws NumberFormatException, which the catch below rethrows
			// as a RuntimeException.
			int maxIssues = Integer.parseInt(config.getMaxNumberOfIssues());
			Collection<ScheduleItem> issues = Collections.emptyList();
			// The search runs only outside setting mode, with non-empty JQL, and when the module
			// is not project-scoped or a current user exists. Otherwise the model is built from an
			// empty issue list.
			if (!useSub && jql.length() != 0 && (!module.isProjectScoped() || JiraHelper2.getCurrentUserHolder() != null)) {
				GanttLog.debugTask("Query: " + jql, module);
				issues = SearchFilters.searchIssues(user, jql, maxIssues);
				GanttLog.debugTask("Query: " + issues.size(), module);
			}
			Collection<ScheduleItem> keys = TaskIdentifiers.filterByLabels(issues, config.getLabels());
			GanttLog.debugTask("Labels filtering.", module);
			addLinkedIssues(keys);
			// Allocations are relinked only when a collection was passed, GreenHopper support is
			// on and the data store is enabled.
			if (allocations != null && ServiceRegistry.getInstance().getConfig().isSupportGreenHopper() && DataStoreFacade.isEnabled()) {
				DataStoreFacade.relinkAllocations(allocations, keys);
			}
			
			TaskRegistry model = buildModel(module, keys);
			GanttLog.debugTask("Task loading.", module);
			
			// Collects each distinct project of the loaded tasks; tasks without an issue or a
			// project are skipped.
			Set<com.obvelin.jira.data.Project2> projects = new HashSet<com.obvelin.jira.data.Project2>();
			for (JiraTask task : model.getTasks()) {
				ScheduleItem issue = task.getIssue();
				if (issue != null) {
					com.obvelin.jira.data.Project2 project = issue.getProject();
					if (project != null) {
						projects.add(project);
					}
				}
			}
			
			// The requested project is added too, so it appears even when no task belongs to it.
			com.obvelin.jira.data.Project2 project = JiraHelper2.getProjectByKeyOrId(projectKey);
			if (project != null) {
				projects.add(project);
			}
			// Population is skipped for an empty set, but scheduling below still runs.
			if (!projects.isEmpty()) {
				JiraHelper2.populateTasks(module, projects, model);
			}
			ScheduleBuilder.scheduleProjectTasks(module, projects, model);

			TaskEncoder result = new TaskEncoder();
			result.setModel(model);
			result.setLinks(projects);

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(ErrorResponses.getStackTraceText(e));
		}
	}
}
