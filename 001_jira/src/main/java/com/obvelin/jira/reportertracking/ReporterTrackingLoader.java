/*
 * Loads issues for a reporter tracking Gantt chart and encodes them as a TaskEncoder. Query
 * selection follows the portfolio loader: a saved filter if one is set, otherwise a query over the
 * configured projects or the browsable selected ones. The search is skipped in setting mode, for
 * an empty query, when there is no current user, or when the configuration scopes by users and no
 * labels are set. Projects for scheduling come only from the loaded tasks, and no linked issues or
 * allocations are collected.
 */
package com.obvelin.jira.reportertracking;

import com.obvelin.jira.core.ErrorResponses;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.SearchFilters;
import com.obvelin.jira.core.TaskIdentifiers;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ReporterTrackingLoader extends AbstractLinkedIssueCollector {

	private ModuleBase module;

	public ReporterTrackingLoader(ModuleBase module) {
		this.module = module;
	}

	public static ReporterTrackingLoader create(ModuleBase module) {
		return new ReporterTrackingLoader(module);
	}

	public TaskEncoder loadTasks(Date viewStart, Date viewEnd) {
		GanttSettings setting = module.getSettings();
		TimeTrackingSettings cfg = ServiceRegistry.getInstance().getConfig();
		String runMode = "";
		try {
			Issue2 user;
			String query;
			boolean checkLabels = false;
			{
				// Prepare query.
				long mainQueryId = setting.getNamedFilterId();
				// A negative id means no saved filter; the query is then built from project ids,
				// and only that path applies label filtering.
				if (mainQueryId >= 0) {
					Issue2 owner = setting.getNamedFilter();
					query = SearchFilters.getFilterQuery(Long.valueOf(mainQueryId), owner);
				} else {
					String idStr = setting.getProjects();
					if (idStr.trim().length() == 0)
						return createResultView(module, setting);
					AccessChecker filter = null;
					boolean cfgEnabled = module.isEnabled();
					String[] ids = null;
					// If all items are selected.
					if (idStr.indexOf("-2") > -1) {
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
						List<Project2> alloweds = new ArrayList<Project2>();
						user = JiraHelper2.getCurrentUserHolder();
						filter = cfg.newUserFilter(cfgEnabled);
						for (int i = 0; i < src.length; i++) {
							try {
								// Non-numeric pieces, such as the empty one in "10;;20", throw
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
								alloweds.add(prj);
							} catch (NumberFormatException e) {
							}
						}
						// If the user has no access to any of the items
						if (alloweds.size() == 0) {
							return createResultView(module, setting);
						}
						// The ids are rebuilt from the kept projects' getId rather than from the
						// raw setting text.
						ids = new String[alloweds.size()];
						for (int i = 0; i < alloweds.size(); i++) {
							Project2 prj = alloweds.get(i);
							ids[i] = "" + prj.getId();
						}
					}
					query = setting.buildQuery(ids, viewStart, viewEnd);
					checkLabels = true;
				}
			}
			user = JiraHelper2.getCurrentUserHolder();
			Collection<ScheduleItem> issues;
			boolean noQuery = setting.isSettingMode();
			// Despite its name, this holds the labels setting, the same value used for label
			// filtering below.
			String projectFilter = setting.getLabels();
			int maxResult = Integer.parseInt(setting.getMaxNumberOfIssues());
			// && binds tighter than ||, so the last clause means blank labels under user scope.
			// For example, labels "  " with user scope yield an empty list even for a valid query.
			if (noQuery || query.length() == 0 || projectFilter.trim().length() == 0 && cfg.isScopeUsers()) {
				issues = Collections.emptyList();
			} else if (JiraHelper2.getCurrentUserHolder() == null) {
				issues = Collections.emptyList();
			} else {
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
			TaskRegistry regist = buildModel(module, issues);
			GanttLog.debugTask("Task loading.", module);
			// A HashSet keeps each project once by equals and hashCode, in no fixed order.
			Set<Project2> projects = new HashSet<Project2>();
			for (JiraTask task : regist.getTasks()) {
				ScheduleItem issue = task.getIssue();
				if (issue == null)
					continue;
				Project2 prj = issue.getProject();
				if (prj != null)
					projects.add(prj);
			}
			// With no tasks that carry a project, scheduling is skipped and the encoder gets an
			// empty link set.
			if (!projects.isEmpty()) {
				ScheduleBuilder.scheduleProjectTasks(module, projects, regist);
				JiraHelper2.populateTasks(module, projects, regist);
			}
			TaskEncoder encoder = new TaskEncoder();
			encoder.setModel(regist);
			encoder.setLinks(projects);
			return encoder;
		} catch (Exception e) {
			// Every failure, including the rethrown search error, is printed and wrapped again
			// with its full stack trace text as the message.
			e.printStackTrace();
			throw new RuntimeException(ErrorResponses.getStackTraceText(e));
		}
	}

}
