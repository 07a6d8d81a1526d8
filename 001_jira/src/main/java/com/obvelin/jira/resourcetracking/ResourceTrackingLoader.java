/*
 * Loads the issues for a resource tracking chart and turns them into a scheduled task model
 * wrapped in a TaskEncoder. load builds a search query from either a named filter or the module's
 * project list, runs it for the current user, and filters by labels when the project list was
 * used. It then hands the issues to the linked-issue collector, optionally adds allocations to the
 * caller's collection, and builds and schedules the model per project. A blank project list, or
 * one with no browsable projects, returns createResultView early; any exception is rethrown as a
 * RuntimeException carrying its stack trace text.
 */
package com.obvelin.jira.resourcetracking;

import com.obvelin.jira.core.DataStoreFacade;
import com.obvelin.jira.core.ErrorResponses;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.SearchFilters;
import com.obvelin.jira.core.TaskIdentifiers;
import com.obvelin.jira.data.Allocation;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.ScheduleBuilder;
import com.obvelin.jira.model.TaskRegistry;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.AbstractLinkedIssueCollector;
import com.obvelin.jira.plugins.AccessChecker;
import com.obvelin.jira.plugins.GanttLog;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TaskEncoder;
import com.obvelin.jira.plugins.TimeTrackingSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourceTrackingLoader extends AbstractLinkedIssueCollector {

	/**
	 * Supplies the settings read by load and is passed on to model building, scheduling and debug
	 * logging.
	 */
	private ModuleBase module;

	public ResourceTrackingLoader(ModuleBase module) {
		this.module = module;
	}

	public static ResourceTrackingLoader forModule(ModuleBase module) {
		return new ResourceTrackingLoader(module);
	}

	public TaskEncoder load(Date displayStartDate, Date displayEndDate, Collection<Allocation> items) {
		final GanttSettings settings = module.getSettings();
		final TimeTrackingSettings ttSettings = ServiceRegistry.getInstance().getConfig();

		String query = "";
		try {
			boolean defaultFilter = false;
			long filterId = settings.getNamedFilterId();
			// A non-negative named filter id takes priority; the project list is then ignored and
			// defaultFilter stays false, so no label filtering happens later.
			if (filterId >= 0) {
				query = SearchFilters.getFilterQuery(filterId, settings.getNamedFilter());
			} else {
				String projectsOrFilters = settings.getProjects();
				if (projectsOrFilters.trim().length() == 0) {
					// A blank project list yields the empty result view without running any
					// search.
					return createResultView(module, settings);
				}
				defaultFilter = true;
				String[] projectIds = null;
				boolean isAdminModule = module.isEnabled();
				// "-2" selects all visible projects
				if (projectsOrFilters.indexOf("-2") > -1) {
					// When the config is unrestricted for this module, projectIds stays null and
					// is passed as null to buildQuery.
					if (!ttSettings.isUnrestricted(isAdminModule)) {
						Map<Long, ?> projects = ttSettings.getProjectMap(isAdminModule);
						Collection<Long> projectIdArray = projects.keySet();
						projectIds = new String[projectIdArray.size()];
						int j = 0;
						for (Long id : projectIdArray) {
							projectIds[j++] = id + "";
						}
					}
				} else {
					List<Project2> filteredProjects = new ArrayList<Project2>();
					String[] tmp = projectsOrFilters.split(";"); //$NON-NLS-1$
					Issue2 user = JiraHelper2.getCurrentUserHolder();
					AccessChecker checker = ttSettings.newUserFilter(isAdminModule);
					for (int i = 0; i < tmp.length; i++) {
						try {
							// An entry is skipped silently if it is not a number, fails the access
							// check, has no project, or fails canBrowse. For example, "10;x;;12"
							// only tries 10 and 12.
							long projectId = Long.parseLong(tmp[i]);
							if (!checker.acceptsId(projectId)) {
								continue;
							}
							Project2 project = JiraHelper2.getProjectById(projectId);
							if (project != null && project.canBrowse(user)) {
								filteredProjects.add(project);
							}
						} catch (NumberFormatException e) {
						}
					}
					// If every entry was skipped, no query is built and the empty result view is
					// returned.
					if (filteredProjects.size() == 0) {
						return createResultView(module, settings);
					}
					projectIds = new String[filteredProjects.size()];
					for (int i = 0; i < filteredProjects.size(); i++) {
						Project2 project = filteredProjects.get(i);
						projectIds[i] = project.getId() + ""; //$NON-NLS-1$
					}
				}
				query = settings.buildQuery(projectIds, displayStartDate, displayEndDate);

			}
			Issue2 user = JiraHelper2.getCurrentUserHolder();

			Collection issues = null;
			boolean skipQuery = settings.isSettingMode();
			String limitText = settings.getMaxNumberOfIssues();
			String labelsText = settings.getLabels();
			// The limit must be an integer string; a parse failure is caught by the outer handler
			// and becomes a RuntimeException.
			int limit = Integer.parseInt(limitText);
			// No search runs in setting mode, for an empty query, with no current user, or when
			// user scope is on and no labels are set; issues is then an empty list and the
			// remaining steps still run.
			if (skipQuery || query.length() == 0 || (labelsText.trim().length() == 0 && ttSettings.isScopeUsers()) || JiraHelper2.getCurrentUserHolder() == null) {
				issues = Collections.emptyList();
			} else {
				try {
					GanttLog.debugTask("Query: " + query, module);
					issues = SearchFilters.searchIssues(user, query, limit);
					GanttLog.debugTask("Query: " + issues.size(), module);
				} catch (RuntimeException e) {
					// The query text is appended to the message so a failing search shows what was
					// sent; the outer catch wraps it once more.
					throw new RuntimeException(e.getMessage() + ":" + query);
				}
			}
			// Label filtering applies only when the query came from the project list, not from a
			// named filter.
			if (defaultFilter) {
				issues = TaskIdentifiers.filterByLabels(issues, settings.getLabels());
				GanttLog.debugTask("Labels filtering.", module);
			}
			this.addLinkedIssues(issues);
			if (items != null) {
				// Allocations are added only when the caller gave a collection and both the
				// config's support flag and the data store are enabled.
				if (ServiceRegistry.getInstance().getConfig().isSupportGreenHopper() && DataStoreFacade.isEnabled()) {
					items.addAll(DataStoreFacade.findAllocationsFor(issues));
				}
			}
			TaskRegistry model = buildModel(module, issues);
			GanttLog.debugTask("Task loading.", module);
			// A set, so each project is scheduled once even when many tasks share it; tasks
			// without an issue or a project are skipped.
			Set<Project2> scheduledProjects = new HashSet<Project2>();
			for (JiraTask task : model.getTasks()) {
				ScheduleItem issue = task.getIssue();
				if (issue == null) {
					continue;
				}
				Project2 project = issue.getProject();
				if (project != null) {
					scheduledProjects.add(project);
				}
			}
			// Scheduling and populating run only when at least one task has a project; otherwise
			// the encoder carries the unscheduled model and an empty link set.
			if (!scheduledProjects.isEmpty()) {
				ScheduleBuilder.scheduleProjectTasks(module, scheduledProjects, model);
				JiraHelper2.populateTasks(module, scheduledProjects, model);
			}
			TaskEncoder mode = new TaskEncoder();
			mode.setModel(model);
			mode.setLinks(scheduledProjects);
			return mode;
		} catch (Exception e) {
			// Every exception, including the RuntimeExceptions thrown above, is printed and
			// rethrown with its stack trace text as the message.
			e.printStackTrace();
			throw new RuntimeException(ErrorResponses.getStackTraceText(e));
		}
	}

}
