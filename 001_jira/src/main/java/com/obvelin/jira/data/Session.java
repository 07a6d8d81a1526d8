package com.obvelin.jira.data;

/**
 * Persisting goes through save, which can fail with the checked ScheduleException.
 */
public abstract interface Session {

	public abstract ScheduleItem getRoot();

	public abstract String getUserKey();

	public abstract Object adapt(Class paramClass);

	public abstract ScheduleItem getSchedule();

	public abstract Long getIssueId();

	public abstract Long getVersionId();

	public abstract Long getProjectId();

	public abstract void save()
			throws ScheduleException;
}
