/*
 * Loads the issues for a portfolio Gantt chart and turns them into a TaskEncoder. loadTasks first
 * picks a query. With a saved filter configured, it uses that filter. Otherwise it builds the
 * query from the project setting, where "-2" stands for the configured projects and other ids are
 * kept only if the configuration accepts them and the current user can browse them. It then runs
 * the search, filters by labels, adds linked issues and optionally collects allocations into the
 * caller's collection. Finally it builds the task model and schedules and populates tasks per
 * project before encoding.
 */
package com.obvelin.jira.portfoliotracking;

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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PortfolioTrackingLoader extends AbstractLinkedIssueCollector {

	/**
	 * Module whose settings drive the query and whose debug logs are tagged; it is set once at
	 * construction.
	 */
	private ModuleBase module;

	public PortfolioTrackingLoader(ModuleBase module) {
		this.module = module;
	}

	public static PortfolioTrackingLoader create(ModuleBase module) {
		return new PortfolioTrackingLoader(module);
	}

	/**
	 * items may be null, and then no allocations are collected. The method returns the empty
	 * result view early when the project setting is blank or when no selected project survives
	 * filtering.
	 */
	public TaskEncoder loadTasks(Date viewStart, Date viewEnd, Collection<Allocation> items) {
		GanttSettings setting = module.getSettings();

		TimeTrackingSettings cfg = ServiceRegistry.getInstance().getConfig();
		String runMode = "";
		try {
			Issue2 user;
			String query;
			boolean checkLabels = false;
			// Holds the projects kept from an explicit selection. It stays empty for a saved
			// filter or the "-2" case and is filled later from the loaded tasks or from the
			// configuration.
			List<Project2> allowedProjects = new ArrayList<Project2>();
			String[] ids = null;
			boolean cfgEnabled = module.isEnabled();
			{
				// Prepare query.
				long mainQueryId = setting.getNamedFilterId();
				// A negative id means no saved filter is set. The query is then built from project
				// ids, and only that path turns on label filtering.
				if (mainQueryId >= 0) {
					Issue2 owner = setting.getNamedFilter();
					query = SearchFilters.getFilterQuery(Long.valueOf(mainQueryId), owner);
				} else {
					String idStr = setting.getProjects();
					if (idStr.trim().length() == 0)
						return createResultView(module, setting);
					AccessChecker filter = null;
					// If all items are selected.
					if (idStr.indexOf("-2") > -1) {
						// When the configuration is unrestricted, ids stays null and buildQuery
						// receives null; otherwise ids are the keys of the configured project map,
						// in that map's iteration order.
						if (!cfg.isUnrestricted(cfgEnabled)) {
							// Convert this list to an array.
							Set<Long> keys = cfg.getProjectMap(cfgEnabled).keySet();
							ids = new String[keys.size()];
							int idx = 0;
							for (Iterator<Long> pid = keys.iterator(); pid.hasNext();)
								ids[idx++] = "" + pid.next();
						}
					} else {
						// Only the selected projects that the user may see are kept
						String[] src = idStr.split(";");
						user = JiraHelper2.getCurrentUserHolder();
						filter = cfg.newUserFilter(cfgEnabled);
						for (int i = 0; i < src.length; i++) {
							try {
								// Non-numeric entries, such as the empty piece in "10;;20", throw
								// NumberFormatException and are skipped.
								long id = Long.parseLong(src[i]);
								// According to the configuration does not support this project
								if (!filter.acceptsId(id))
									continue;
								Project2 prj = JiraHelper2.getProjectById(Long.valueOf(id));
								if (prj == null)
									continue;
								// If the user does not access this project
								if (!prj.canBrowse(user))
									continue;
								allowedProjects.add(prj);
							} catch (NumberFormatException e) {
							}
						}
						// If the user has no access to any of the items
						if (allowedProjects.size() == 0) {
							return createResultView(module, setting);
						}
						// Ids come from the kept projects' getId, not from the raw input text.
						ids = new String[allowedProjects.size()];
						for (int i = 0; i < allowedProjects.size(); i++) {
							Project2 prj = allowedProjects.get(i);
							ids[i] = "" + prj.getId();
						}
					}
					query = setting.buildQuery(ids, viewStart, viewEnd);
					checkLabels = true;
				}
			}
			// The current user is read again here because the saved-filter and "-2" branches never
			// set it.
			user = JiraHelper2.getCurrentUserHolder();
			Collection<ScheduleItem> issues;
			boolean noQuery = setting.isSettingMode();
			// A non-numeric maximum throws NumberFormatException, which the outer catch turns into
			// a RuntimeException.
			int maxResult = Integer.parseInt(setting.getMaxNumberOfIssues());
			// In setting mode, or with an empty query, no search runs and the later steps work on
			// an empty list.
			if (noQuery || query.length() == 0) {
				issues = Collections.emptyList();
			} else {
				// A failing search is rethrown with the query appended to its message, so the
				// error text shows which query failed.
				try {
					GanttLog.debugTask("Query: " + query, module);
					issues = SearchFilters.searchIssues(user, query, maxResult);
					GanttLog.debugTask("Query: " + issues.size(), module);
				} catch (RuntimeException e) {
					// Re-generate a runtime exception
					throw new RuntimeException(e.getMessage() + ":" + query);
				}
			}
			if (checkLabels) {
				issues = TaskIdentifiers.filterByLabels(issues, setting.getLabels());
				GanttLog.debugTask("Labels filtering.", module);
			}
			addLinkedIssues(issues);
			// Allocations are gathered only when the caller passed a collection, GreenHopper
			// support is on and the data store is enabled.
			if (items != null && ServiceRegistry.getInstance().getConfig().isSupportGreenHopper() && DataStoreFacade.isEnabled()) {
				items.addAll(DataStoreFacade.findAllocationsFor(issues));
			}

			TaskRegistry regist = buildModel(module, issues);
			GanttLog.debugTask("Task loading.", module);

			// The list is still empty after a saved filter or the "-2" marker. Without "-2",
			// projects are taken from the loaded tasks, each added once. With "-2", every
			// configured project that still resolves is used, whether or not it has issues.
			if (allowedProjects.isEmpty()) {
				String valueTest = setting.getProjects();
				if (valueTest.indexOf("-2") <= -1) {
					Collection<JiraTask> tasks = regist.getTasks();
					for (JiraTask task : tasks) {
						ScheduleItem issue = task.getIssue();
						if (issue == null)
							continue;
						Project2 project = issue.getProject();
						if (project != null && !allowedProjects.contains(project)) {
							allowedProjects.add(project);
						}
					}
				} else {
					Set<Long> ids2 = cfg.getProjectMap(cfgEnabled).keySet();
					for (Long pid : ids2) {
						Project2 project = JiraHelper2.getProjectById(pid);
						if (project != null)
							allowedProjects.add(project);
					}
				}
			}

			// With no known project, scheduling and population are skipped, and the encoder gets
			// the bare model and an empty link list.
			if (!allowedProjects.isEmpty()) {
				ScheduleBuilder.scheduleProjectTasks(module, allowedProjects, regist);
				JiraHelper2.populateTasks(module, allowedProjects, regist);
			}
			TaskEncoder encoder = new TaskEncoder();
			encoder.setModel(regist);
			encoder.setLinks(allowedProjects);
			return encoder;
		} catch (Exception e) {
			// Every failure, including the rethrown search error, is printed and wrapped again
			// with its full stack trace text as the message.
			e.printStackTrace();
			throw new RuntimeException(ErrorResponses.getStackTraceText(e));
		}
	}

}
