package com.obvelin.jira.data;

/**
 * Removing the link goes through remove, which can fail with the checked ScheduleException.
 */
public abstract interface Session {

	public abstract ScheduleItem getSourceIssue();

	public abstract String getLinkTypeName();

	public abstract Object adapt(Class paramClass);

	public abstract ScheduleItem getDestinationIssue();

	public abstract Long getDestinationId();

	public abstract Long getLinkTypeId();

	public abstract Long getSourceId();

	public abstract void remove()
			throws ScheduleException;
}
