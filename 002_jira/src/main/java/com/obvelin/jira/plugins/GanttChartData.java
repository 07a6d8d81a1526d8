/*
 * Holds one Gantt chart's TaskIndex model plus optional resource and user collections, and answers
 * the queries a chart view needs from them. Every model-backed query checks for a missing model
 * first and falls back to an empty result or zero. getUsers builds the user collection on first
 * call, adds the enabled nobody user, and caches the result in the users field. encodeTasks runs a
 * TaskEncoder over the model and wraps its task and link output, with the task count, into one
 * JSON string.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.TaskIndex;
import com.obvelin.jira.domain.Assignment;
import com.obvelin.jira.domain.ComponentContext;
import com.obvelin.jira.domain.IssueKind;
import com.obvelin.jira.domain.UserContext;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.greenhopper.TaskEncoder;
import com.obvelin.jira.views.ViewDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class GanttChartData
{

	/**
	 * While null, getUsers, getAssignments, getDependencies, countTasks and encodeTasks return
	 * empty results instead of calling into the model.
	 */
	private TaskIndex ganttModel;
	private Collection<IssueKind> resources;
	
	private Collection<UserContext> users;

	public TaskIndex getGanttModel()
	{
		return ganttModel;
	}

	public void setGanttModel(TaskIndex ganttModel)
	{
		this.ganttModel = ganttModel;
	}

	public void setUsers(
		Collection<UserContext> users)
	{
		this.users = users;
	}

	/**
	 * Once users is set, by setUsers or an earlier call, it is returned as is and the flag is
	 * ignored. Without a model, false gives an immutable empty list that is not cached, and true
	 * starts a new set. With a model, the collection from getProjects is used. In both of those
	 * cases the nobody user is added when enabled and absent, and the result is cached.
	 */
	public Collection<UserContext> getUsers(boolean additionalNobody)
	{
		if (users == null)
		{
		}
		else
		{
			return users;
		}
		final Collection<UserContext> ux;
		if (ganttModel == null)
		{
			if (additionalNobody)
			{
				ux = new HashSet<UserContext>();
			}
			else
			{
				return Collections.EMPTY_LIST;
			}
		}
		else
		{
			ux = getGanttModel().getProjects();
		}
		{
			final UserContext nobody = JiraHelper2.getNobodyUser();
			if (nobody.isEnabled() && !ux.contains(nobody))
			{
				ux.add(nobody);
			}
		}
		this.users = ux;
		return users;
	}

	public Collection<Assignment> getAssignments(
		IssueKind project)
	{
		if (ganttModel == null)
		{
			return new HashSet<Assignment>();
		}
		else
		{
			return getGanttModel().getItemsForGroup(project);
		}
	}

	public Collection<ComponentContext> getDependencies(
		IssueKind project)
	{
		if (ganttModel == null)
		{
			return new HashSet<ComponentContext>();
		}
		else
		{
			return getGanttModel().getEntriesForGroup(project);
		}
	}

	/**
	 * Counts only tasks whose issue is non-null, so a model holding three tasks, one with a null
	 * issue, gives 2.
	 */
	public int countTasks()
	{
		if (ganttModel == null)
		{
			return 0;
		}

		int k = 0;

		Collection<JiraTask> tasks = getGanttModel().getTasks();
		for (JiraTask task : tasks)
		{
			if (task.getIssue() != null)
			{
				k++;
			}
		}

		return k;
	}

	/**
	 * Collections.EMPTY_LIST is immutable, so callers must not add to the result when no resources
	 * were set.
	 */
	public Collection<IssueKind> getResources()
	{
		if (resources == null)
		{
			return Collections.EMPTY_LIST;
		}
		return resources;
	}

	public void setResources(
		Collection<IssueKind> resources)
	{
		this.resources = resources;
	}

	/**
	 * Without a model this returns {"tasks":[],"links":[],"taskCount":0}. Otherwise tasks and
	 * links hold the TaskEncoder output and taskCount holds countTasks.
	 */
	public String encodeTasks(
		ViewDefinition view)
	{
		JSONObject wrapper = new JSONObject();
		if (ganttModel == null)
		{
			wrapper.put("tasks", new JSONArray());
			wrapper.put("links", new JSONArray());
			wrapper.put("taskCount", 0);
			return wrapper.toString();
		}
		TaskEncoder encoder = new TaskEncoder(ganttModel);
		String json = encoder.encodeTasks(view);
		String dep = encoder.encodeLinks();
		if (PluginLogger.isDebugEnabled())
		{
			PluginLogger.debugWithContext("Task encoding.", view);
		}
		wrapper.put("tasks", json);
		wrapper.put("links", dep);
		wrapper.put("taskCount", countTasks());
		json = wrapper.toString();
		if (PluginLogger.isDebugEnabled())
		{
			PluginLogger.debugWithContext("End encoding.", view);
		}
		return json;
	}

}
