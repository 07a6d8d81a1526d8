/*
 * Builds the Gantt data for a portfolio view by turning the module settings into a search query,
 * running it, filtering and preparing the found items, loading a root task from them, and then
 * adding project tasks for the projects involved. The query comes either from a saved filter (a
 * filter id of 0 or more) or from a ";"-separated list of project ids, where a "-2" entry switches
 * to the keys of the plugin storage's project map. One project list drives both the added project
 * tasks and the returned data. Any exception is printed and rethrown as a RuntimeException
 * carrying only its message.
 */
package com.obvelin.jira.portfoliotracking;

import com.obvelin.jira.domain.Issue;
import com.obvelin.jira.domain.Project;
import com.obvelin.jira.domain.User;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.ProjectTaskBuilder;
import com.obvelin.jira.model.RootTask;
import com.obvelin.jira.modules.GanttModule;
import com.obvelin.jira.plugins.GanttData;
import com.obvelin.jira.plugins.GanttPlugin;
import com.obvelin.jira.plugins.ModuleSettings;
import com.obvelin.jira.plugins.PluginStorage;
import com.obvelin.jira.plugins.QualifiedProjects;
import com.obvelin.jira.plugins.TaskLoader;
import com.obvelin.jira.plugins.TraceLogger;
import com.obvelin.jira.util.DataItemSupport;
import com.obvelin.jira.util.JiraUtils;
import com.obvelin.jira.util.LabelUtils;
import com.obvelin.jira.util.SearchUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

public class PortfolioTaskLoader extends TaskLoader {
	private GanttModule module;
	
	public PortfolioTaskLoader(GanttModule module) {
		this.module = module;
	}
	
	public static PortfolioTaskLoader forModule(GanttModule module) {
		return new PortfolioTaskLoader(module);
	}
	
	public GanttData loadResult(Date start, Date end, Collection<Object> dataItems) {
		ModuleSettings settings = module.getSettings();
		PluginStorage pluginStorage = GanttPlugin.getInstance().getStorage();
		String projects = "";

		try {
			boolean queryMode = false;
			ArrayList<Project> issueList = new ArrayList<Project>();
			String[] issues = null;
			boolean profileOption = module.isProfileOption();
			long filterId = settings.getFilterId();
			
			String query = "";
			
			// A filter id of 0 or above takes priority over the project setting, and queryMode
			// stays false, so the label filtering below is skipped.
			if (filterId >= 0) {
				// Filter.
				query = SearchUtils.buildFilterQuery(filterId, settings.getFilterCondition());
			} else {
				projects = settings.getProjects();
				// A blank project setting returns an empty result before any search runs.
				if (projects.trim().length() == 0) {
					return createEmptyResult(module, settings);
				}
				queryMode = true;
				// "-2" anywhere in the string, as in "10;-2", selects every key of the project
				// map; if that map is empty, issues stays null and is still passed to buildQuery.
				if (projects.indexOf("-2") > -1) {
					if (!pluginStorage.isProjectMapEmpty(profileOption)) {
						Collection<Long> issueIds = pluginStorage.getProjectMap(profileOption).keySet();
						issues = new String[issueIds.size()];
						int index = 0;
						for (Long issueId : issueIds) {
							issues[index++] = "" + issueId;
						}
					}
				} else {
					// Each entry must parse as a long, be among the qualified projects, and name a
					// project the current user has permission on, otherwise it is skipped. For
					// "10;abc;12" with only 12 qualified, the result is one project.
					String[] tmp = projects.split(";");
					User currentProject = JiraUtils.getCurrentUser();
					QualifiedProjects qualifiedItems = pluginStorage.getQualifiedProjects(profileOption);
					for (int i = 0; i < tmp.length; i++) {
						try {
							long tmpId = Long.parseLong(tmp[i]);
							if (!qualifiedItems.contains(tmpId)) {
								continue;
							}
							Project pj = JiraUtils.getProject(tmpId);
							if (pj != null && pj.hasPermission(currentProject)) {
								// selected projects.
								issueList.add(pj);
							}
						} catch (NumberFormatException ex) {
						}
					}
					if (issueList.size() == 0) {
						return createEmptyResult(module, settings);
					}
					
					issues = new String[issueList.size()];
					for (int i = 0; i < issueList.size(); i++) {
						Project pjItem = issueList.get(i);
						issues[i] = pjItem.getId() + "";
					}
				}
				query = settings.buildQuery(issues, start, end);
			}
	
			User currentProject = JiraUtils.getCurrentUser();
			boolean showAllTask = settings.isShowAllTask();
			// A non-numeric task limit throws here, and the outer catch rethrows it as a
			// RuntimeException.
			int taskLimit = Integer.parseInt(settings.getTaskLimit());
	
			Collection<Object> trackedItems;
			// With showAllTask set or an empty query, no search runs and the tracked items are an
			// empty list.
			if (showAllTask || query.length() == 0) {
				trackedItems = Collections.EMPTY_LIST;
			} else {
				try {
					TraceLogger.trace("Query: " + query, module);
					trackedItems = SearchUtils.search(currentProject, query, taskLimit);
					TraceLogger.trace("Query: " + trackedItems.size(), module);
				} catch (RuntimeException ex) {
					// Only the message with the failing query appended is kept in the rethrown
					// exception.
					throw new RuntimeException(ex.getMessage() + ":" + query);
				}
			}
			
			if (queryMode) {
				// label filter.
				trackedItems = LabelUtils.filterByLabels(trackedItems, settings.getLabels());
				TraceLogger.trace("Labels filtering.", module);
			}
	
			// The items are prepared before they are collected as data items or loaded into the
			// top task.
			prepareItems(trackedItems);
			
			if (dataItems != null && DataItemSupport.isEnabled()) {
				dataItems.addAll(DataItemSupport.provider.collect(JiraUtils.getCurrentUser(), trackedItems));
			}
	
			RootTask topTask = loadTopTask(module, trackedItems);
			TraceLogger.trace("Task loading.", module);
	
			// In filter or "-2" mode, projects come from the project map or from the top-level
			// tasks' issues. Each project is added once, even when several tasks share it.
			if (issueList.isEmpty()) {
				if (settings.getProjects().indexOf("-2") > -1) {
					Iterator<Long> it = pluginStorage.getProjectMap(profileOption)
							.keySet().iterator();
					while (it.hasNext()) {
						Long pjId = it.next();
						Project pj = JiraUtils.getProject(pjId);
						if (pj != null) {
							issueList.add(pj);
						}
					}
				} else {
					for (JiraTask taskItem : topTask.getTasks()) {
						Issue issue = taskItem.getIssue();
						if (issue == null) {
							continue;
						}
						Project pj = issue.getProject();
						if (pj == null || containsProject(issueList, pj)) {
							continue;
						}
						issueList.add(pj);
					}
				}
			}
			
			// Project tasks are added and updated only when at least one project was found.
			if (!issueList.isEmpty()) {
				ProjectTaskBuilder.addProjectTasks(module, issueList, topTask);
				JiraUtils.updateProjectTasks(module, issueList, topTask);
			}
			GanttData dataBean = new GanttData();
			dataBean.setTopTask(topTask);
			dataBean.setProjects(issueList);
	
			return dataBean;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Ids are compared as strings, so two distinct Project objects with the same id count as a
	 * match.
	 */
	private static boolean containsProject(Collection<Project> list, Project pj) {
		String id = pj.getId() + "";
		for (Project item : list) {
			if (id.equals(item.getId() + "")) {
				return true;
			}
		}
		return false;
	}
}
