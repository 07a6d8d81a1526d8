/*
 * Contract for turning schedule items into a task registry for a module, and for creating one task
 * under a scheduler that can also be registered.
 */
package com.obvelin.jira.calc;

import com.obvelin.jira.core.TaskScheduler;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.TaskRegistry;
import com.obvelin.jira.module.ModuleBase;

import java.util.Collection;

public interface TaskBuilder {
	TaskRegistry buildTaskList(ModuleBase module, Collection<ScheduleItem> items);

	JiraTask createTask(TaskScheduler scheduler, ScheduleItem issue, TaskRegistry registry);
}
