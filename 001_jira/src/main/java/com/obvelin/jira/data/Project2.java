package com.obvelin.jira.data;

import java.util.Collection;
import java.util.List;

/**
 * Project view. Tasks, sprints, teams, users and versions are all returned as Task2.
 */
public abstract interface Project2 {

	public abstract boolean hasIssue(Issue2 paramIssueAdapter);

	public abstract boolean isLinked(Issue2 paramIssueAdapter);

	public abstract Collection<Task2> getTasks();

	public abstract Collection<Task2> getSprints();

	public abstract Collection<Task2> getTeams();

	public abstract Collection<Task2> getUsers2();

	public abstract String getKey();

	/**
	 * The project's Long id lives under this name, not getId.
	 */
	public abstract Long getId5();

	public abstract String getName();

	public abstract String getDescription();

	public abstract Issue2 getRootIssue();

	public abstract String getUrl();

	public abstract Long getCreatedTime();

	/**
	 * getComponents and getAllComponents are declared as separate lookups.
	 */
	public abstract Collection<Component> getComponents();

	public abstract Collection<Component> getAllComponents();

	public abstract Collection<Issue2> getIssues();

	public abstract List<String> getCategories();

	/**
	 * A primitive long, so it cannot be null.
	 */
	public abstract long getTotal();

	public abstract boolean isArchived2();

	public abstract String getTypeName();

	public abstract List<String> getLabels();

	public abstract List<String> getTypes();

	public abstract Collection<Task2> getVersions2();

	public abstract Object adapt(Class paramClass);

	/**
	 * Tasks and components can be looked up by a string.
	 */
	public abstract Task2 getTask(String paramString);

	public abstract int getResolvedPercent(Issue2 paramIssueAdapter);

	public abstract Component getComponent(String paramString);
}
