/*
 * Read access to a project. Its versions come back as Task2 collections, split by archived,
 * released and unreleased state, its components as Component objects, and its users as Issue2.
 * Permission checks and getResolvedPercent take an Issue2 to judge against, while getTask and
 * getComponent look up a single entry by a string.
 */
package com.obvelin.jira.data;

import java.util.Collection;
import java.util.List;

public abstract interface Project2 {

	public abstract boolean canBrowse(Issue2 paramIssueAdapter);

	public abstract boolean canAssign(Issue2 paramIssueAdapter);

	public abstract Collection<Task2> getTasks();

	public abstract Collection<Task2> getUnarchivedVersions();

	public abstract Collection<Task2> getReleasedVersions();

	public abstract Collection<Task2> getUnreleasedVersions();

	public abstract String getKey();

	public abstract Long getId();

	public abstract String getLeadUserName();

	public abstract String getName();

	public abstract Issue2 getLead();

	public abstract String getAvatarFileName();

	public abstract Long getAvatarId();

	public abstract Collection<Component> getComponents();

	public abstract Collection<Component> getAllComponents();

	public abstract Collection<Issue2> getAssignableUsers();

	public abstract List<String> getIssueTypeIds();

	public abstract long getNextIssueNumber();

	public abstract boolean hasSubTaskTypes();

	public abstract String getSubTaskTypesJson();

	public abstract List<String> getStandardIssueTypeIds();

	public abstract List<String> getSubTaskIssueTypeIds();

	public abstract Collection<Task2> getArchivedVersions();

	public abstract Object adapt(Class paramClass);

	public abstract Task2 getTask(String paramString);

	/**
	 * Unlike Component.getResolvedPercent, this variant is given the Issue2 to count for.
	 */
	public abstract int getResolvedPercent(Issue2 paramIssueAdapter);

	public abstract Component getComponent(String paramString);
}
