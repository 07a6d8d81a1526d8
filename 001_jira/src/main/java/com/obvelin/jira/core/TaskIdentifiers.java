package com.obvelin.jira.core;

import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.TaskRegistry;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.GanttSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is a class that generates unique IDs for custom tasks.
 */
public class TaskIdentifiers {

	public static final String COMPONENT_PREFIX = "C";
	public static final String EPIC_PREFIX = "E";
	public static final String ASSIGNEE_PREFIX = "A";
	public static final String RESOURCE_PREFIX = "R";
	public static final String ISSUE_PREFIX = "I";
	public static final String SPRINT_PREFIX = "S";
	public static final String LABEL_PREFIX = "L";
	public static final String TASK_PREFIX = "T";
	public static final String PROJECT_PREFIX = "P";

	/**
	 * SPRINT_PREFIX is not in this list, so hasAnyPrefix returns false for ids starting with "S".
	 */
	public static final String[] PREFIXES = {PROJECT_PREFIX, COMPONENT_PREFIX, EPIC_PREFIX, ASSIGNEE_PREFIX,
			RESOURCE_PREFIX, ISSUE_PREFIX, LABEL_PREFIX, TASK_PREFIX};

	/**
	 * Returns true if the specified ID starts with one of the supported prefixes
	 */
	public static boolean hasAnyPrefix(String id) {
		// A null id gives false.
		for (String prefix : PREFIXES) {
			if (id != null && id.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the specified ID starts with the prefix assigned to
	 * generated Composite Tasks.
	 * 
	 * @param id
	 * @return
	 */
	public static boolean isComponentId(String id) {
		if (id != null && id.startsWith(COMPONENT_PREFIX)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if the specified ID starts with the prefix assigned to
	 * generated Epic Tasks.
	 * 
	 * @param id
	 * @return
	 */
	public static boolean isEpicId(String id) {
		if (id != null && id.startsWith(EPIC_PREFIX)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Converts a Project to the corresponding ID, starting with "P".
	 * @param project
	 * @return
	 */
	public static String toProjectId(Project2 project) {
		// Builds the form that isProjectId recognises. For example, getId of 42 gives "P42".
		return PROJECT_PREFIX + project.getId();
	}

	/**
	 * Returns true if the specified ID starts with the prefix assigned to
	 * generated Project Tasks.
	 * 
	 * @param id
	 * @return
	 */
	public static boolean isProjectId(String id) {
		if (id != null && id.startsWith(PROJECT_PREFIX)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the priority value associated with the specified issue, returning
	 * it as a String. The value is taken from the Note property stored for the
	 * issue, if such a property exists. Otherwise, a priority of 1 is returned
	 * when the issue's updatedBy value is "blocker" (ignoring case), and 3 for
	 * all other issues.
	 * 
	 * @param issue
	 * @return
	 */
	public static String getPriority(ScheduleItem issue) {
		if (issue == null) {
			return "";
		}

		// A stored note is returned unchanged. Only a null note falls back to "1" for "blocker" or
		// "3" otherwise.
		String priority = issue.getPriorityId();

		if (priority == null) {
			if ("blocker".equalsIgnoreCase(issue.getIssueTypeName())) {
				priority = "1";
			} else {
				priority = "3";
			}
		}
		return priority;
	}

	/**
	 * Recursively collects all descendants of the specified item, appending
	 * them to the specified list.
	 * 
	 * @param list
	 * @param task
	 * @return
	 */
	public static List<ScheduleItem> collectDescendants(
			List<ScheduleItem> list, ScheduleItem task) {
		// Direct sub-items are added as a block before their own descendants. Sub-items must not
		// form a cycle, or the recursion does not end.
		Collection<ScheduleItem> subItems = task.getSubTasks();
		if (subItems != null) {
			list.addAll(subItems);
			for (ScheduleItem si : subItems) {
				collectDescendants(list, si);
			}
		}
		return list;
	}

	/**
	 * Create "project" TaskRegistry records for each of the given projects.
	 * 
	 * @param module The primary Gantt module instance
	 * @param projects A collection of Project instances
	 * @param registry The registry into which new JiraTask instances are placed
	 */
	public static void populateTasks(ModuleBase module,
			Collection<Project2> projects, TaskRegistry registry) {
		Issue2 currentUser = JiraHelper2.getCurrentUserHolder();
		GanttSettings settings = module.getSettings();
		for (Project2 pp : projects) {
			String key = toProjectId(pp);
			JiraTask task = new JiraTask(pp);
			task.setId(key);
			task.setName(pp.getName());
			// Only the "GLOBAL" scope sets the local percent done. Otherwise the task keeps its
			// default.
			if ("GLOBAL".equals(settings.getDoneScope())) {
				task.setLocalPercentDone(pp.getResolvedPercent(currentUser));
			}
			registry.addTask(task);
		}
	}

	/**
	 * Join labels by separator.
	 * @param issue Jira ScheduleItem
	 * 
	 * @return String Joined labels.
	 */
	public static String joinLabels(ScheduleItem issue){
		// Returns "" when the item has no label collection.
		String labels = "";
		Collection<String> itemLabels = issue.getLabels();
		if (itemLabels != null) {
			StringBuilder sb = new StringBuilder();
			for (String label : itemLabels) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(label);
			}
			labels = sb.toString();
		}
		return labels;
	}
	
	/**
	 * applies label filters.
	 * @param items Jira ScheduleItems
	 * @param labelFilter given filter
	 * 
	 * @return Collection<ScheduleItem>
	 */
	public static Collection<ScheduleItem> filterByLabels(Collection<ScheduleItem> items, String labelFilter){		
		// labelFilter must not be null. Any "-2" in it returns the given collection itself,
		// unfiltered.
		if (labelFilter.contains("-2") || items == null) {
			return items;
		}
		
		List<ScheduleItem> filteredItems = new ArrayList<ScheduleItem>(items.size());		
		// "-1" keeps items that have no labels.
		boolean includeUnlabelled = labelFilter.contains("-1");
		// Tokens are separated by semicolons and empty tokens are dropped. For example,
		// "-1;bug;;ui" yields "-1", "bug" and "ui".
		Set<String> labelsToInclude = new HashSet<String>(Arrays.asList(labelFilter.split(";")));
		labelsToInclude.remove("");
		for (ScheduleItem issue : items) {
			String labelList = joinLabels(issue);
			if (labelList.length() == 0) {
				if (includeUnlabelled) {
					filteredItems.add(issue);
				}
				continue;
			}

			// A label that contains a comma is split here and matched piece by piece.
			String[] labelGroup = labelList.split(",");
			for (String label : labelGroup) {
				if (labelsToInclude.contains(label)) {
					filteredItems.add(issue);
					break;
				}
			}
		}
		
		return filteredItems;
	}
	
}
