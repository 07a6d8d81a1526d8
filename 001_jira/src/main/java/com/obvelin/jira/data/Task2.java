/*
 * A named, dated item in a Project2 with start and release dates and milestone and summary flags.
 * Its resolved percent and its deletion both take an Issue2.
 */
package com.obvelin.jira.data;

import java.util.Date;

public abstract interface Task2 {

	public abstract Long getId();

	public abstract String getName();

	public abstract String getType();

	public abstract Project2 getParent();

	public abstract Date getStartDate();

	public abstract Date getReleaseDate();

	public abstract boolean isMilestone();

	public abstract boolean isSummary();

	public abstract int getResolvedPercent(Issue2 paramIssueAdapter);

	public abstract Object adapt(Class paramClass);

	public abstract void delete(Issue2 user);
}
