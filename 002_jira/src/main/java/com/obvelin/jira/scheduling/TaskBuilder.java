/*
 * Contract for building a task registry from a module and schedule items, and for creating one
 * JiraTask from a single item, optionally registering it.
 */
package com.obvelin.jira.scheduling;

import com.obvelin.jira.core.TaskScheduler;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.TaskRegistry;
import com.obvelin.jira.module.ModuleBase;

import java.util.Collection;

public interface TaskBuilder {

	abstract public TaskRegistry buildTasks(ModuleBase vd, Collection<ScheduleItem> issues);

	public abstract JiraTask createTask(TaskScheduler store, ScheduleItem is, TaskRegistry tasks);

}
