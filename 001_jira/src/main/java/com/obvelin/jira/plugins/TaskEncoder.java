package com.obvelin.jira.plugins;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.TaskJsonExporter;
import com.obvelin.jira.data.Component;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.Task2;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.TaskRegistry;
import com.obvelin.jira.module.ModuleBase;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Export tasks from the task model as JSON.
 * 
 */
public class TaskEncoder {
	private TaskRegistry model;
	private Collection<Project2> links;
	private Collection<Issue2> resources;

	public TaskRegistry getModel() {
		return model;
	}

	public void setModel(TaskRegistry model) {
		this.model = model;
	}

	public void setResources(Collection<Issue2> resources) {
		this.resources = resources;
	}

	/**
	 * Returns the resources.
	 * 
	 * @return resources.
	 * @param showCurrent
	 *            Without a model, indicate whether a collection holding the
	 *            current user's holder is returned instead of an empty list.
	 */
	public Collection<Issue2> getResources(boolean showCurrent) {
		// Resources are computed once and then cached, so showCurrent has effect only until a
		// collection has been stored.
		if (resources == null) {
			Collection<Issue2> result;

			if (model == null) {
				if (showCurrent) {
					result = new HashSet<Issue2>();
				} else {
					// This empty result is not cached, so a later call with showCurrent set, or
					// after a model is set, still builds a collection.
					return Collections.emptyList();
				}
			} else {
				result = getModel().getIssueComponents();
			}
			Issue2 current = JiraHelper2.getCurrentUserHolder();

			// The current user's holder is added only when it is resolved and not already present
			// in the collection.
			if (current.isResolved() && !result.contains(current))
				result.add(current);

			resources = result;
		}
		return resources;
	}

	/**
	 * Retrieves assignments (tasks) for a project.
	 * 
	 * @param project
	 *            The target project.
	 * @return Assignments for the project.
	 */
	public Collection<Task2> getAssignmentsFor(Project2 project) {
		Collection<Task2> result;
		if (model == null) {
			// Without a model, a new empty set is returned on every call.
			result = new HashSet<Task2>();
		} else {
			result = getModel().getVersionsOfProject(project);
		}
		return result;
	}

	/**
	 * Retrieves the links of a project.
	 * 
	 * @param project
	 *            The project.
	 * @return Links of the project.
	 */
	public Collection<Component> getAttachmentsFor(Project2 project) {
		final Collection<Component> result;
		if (model == null) {
			result = new HashSet<Component>();
		} else {
			result = getModel().getLinksOfProject(project);
		}

		return result;
	}

	/**
	 * @return The count of tasks having an issue.
	 */
	public int countIssueTasks() {
		if (model == null)
			return 0;

		int count = 0;
		for (JiraTask task : getModel().getTasks()) {
			// Only tasks that have an issue are counted. The count is stored under "taskCount".
			if (task.getIssue() != null) {
				count++;
			}
		}
		return count;
	}

	public Collection<Project2> getLinks() {
		if (links == null) {
			return Collections.emptyList();
		}
		return links;
	}

	public void setLinks(Collection<Project2> links) {
		this.links = links;
	}

	/**
	 * Converts the model into JSON strings.
	 * <br>
	 * The JSON object stores the tasks under 'tasks', the links
	 * under 'links' and the issue task count under 'taskCount'.
	 * 
	 * @param module
	 *            The module used for encoding and logging.
	 */
	public String toJson(ModuleBase module) {
		final JSONObject allJson = new JSONObject();

		// Without a model, empty arrays and a zero count are returned, so the result always has
		// the same three keys.
		if (model == null) {
			// No model: empty result
			allJson.put("tasks", new JSONArray());
			allJson.put("links", new JSONArray());
			allJson.put("taskCount", 0);

			return allJson.toString();
		}

		TaskJsonExporter exporter = new TaskJsonExporter(model);
		String tasksJson = exporter.toJson(module);
		String linksJson = exporter.getJson();
		// Debug messages are built only when debug logging is on.
		if (GanttLog.isDebugEnabled()) {
			GanttLog.debugTask("Task encoding.", module);
		}

		allJson.put("tasks", tasksJson);
		allJson.put("links", linksJson);

		allJson.put("taskCount", countIssueTasks());

		String result = allJson.toString();
		if (GanttLog.isDebugEnabled()) {
			GanttLog.debugTask("End encoding.", module);
		}
		return result;
	}
}
