package com.obvelin.jira.scheduling;

import com.obvelin.jira.domain.Issue2;
import com.obvelin.jira.greenhopper.PercentCalculator;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.TaskIndex;
import com.obvelin.jira.views.ViewDefinition;

import java.util.Collection;

/**
 * Builds the task index for a view; createTask makes one task and adds it to the index if one is
 * given.
 */
public interface TaskBuilder {

	abstract public TaskIndex buildTasks(ViewDefinition vd, Collection<Issue2> issues);

	public abstract JiraTask createTask(PercentCalculator store, Issue2 is, TaskIndex tasks);

}
