/*
 * Read and write access to one issue. Getters expose keys, ids, people as Issue2, fix versions,
 * components, labels, worklogs and dates, while setters stage new values. Changes are written
 * through save, which can throw the checked ScheduleException, or through update, which takes a
 * mail flag and declares no checked exception. Parent and sub-task links are available both as ids
 * and as ScheduleItem objects.
 */
package com.obvelin.jira.data;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;

/**
 * A Jira issue. Dates are java.sql.Timestamp, not Calendar or Date.
 */
public abstract interface ScheduleItem {

	/**
	 * Varargs form that sets fix versions by id, while setFixVersions takes Task2 objects instead.
	 */
	public abstract void setFixVersionIds(Long... paramVarArgs);

	public abstract Object adapt(Class paramClass);

	public abstract Long getId();

	/**
	 * The parent is available as an id or as the item itself, and setParentId writes the id form.
	 */
	public abstract Long getParentId();

	public abstract ScheduleItem getParent();

	/**
	 * Fix versions are typed Task2, while getSubTasks returns ScheduleItem.
	 */
	public abstract Collection<Task2> getFixVersions();

	public abstract String getResolutionId();

	/**
	 * Components come as Long ids here and as Component objects from getComponents.
	 */
	public abstract Collection<Long> getComponentIds();

	public abstract Project2 getProject();

	public abstract String getSummary();

	public abstract Issue2 getAssignee();

	public abstract Issue2 getReporter();

	public abstract String getKey();

	public abstract Long getOriginalEstimate();

	public abstract Long getEstimate();

	public abstract Long getTimeSpent();

	public abstract String getIssueTypeId();

	public abstract String getStatusId();

	public abstract String getPriorityId();

	public abstract java.sql.Timestamp getDueDate();

	public abstract java.sql.Timestamp getUpdated();

	/**
	 * Sub-tasks are full ScheduleItem objects, matching getParent.
	 */
	public abstract Collection<ScheduleItem> getSubTasks();

	public abstract Object getCustomFieldValue(Object paramObject);

	public abstract void setProjectId(Long paramLong);

	public abstract void setIssueTypeId(String paramString);

	public abstract void setSummary(String paramString);

	public abstract void setDescription(String paramString);

	public abstract void setPriorityId(String paramString);

	public abstract void setStatus(String paramString);

	public abstract void setOriginalEstimate(Long paramLong);

	public abstract void setTimeSpent(Long paramLong);

	public abstract void setEstimate(Long paramLong);

	public abstract void setParentId(Long paramLong);

	public abstract void setDueDate(java.sql.Timestamp paramTimestamp);

	/**
	 * Spelled isSubTask here, while the Issue2 interface uses isSubtask.
	 */
	public abstract boolean isSubTask();

	public abstract String getDescription();

	public abstract void setAssigneeId(String paramString);

	/**
	 * Assignee and reporter can each be set from an Issue2 object or from a string id.
	 */
	public abstract void setAssignee(Issue2 paramIssueAdapter);

	public abstract void setReporter(Issue2 paramIssueAdapter);

	public abstract void setReporterId(String paramString);

	public abstract void setKey(String paramString);

	public abstract void setUpdated(java.sql.Timestamp paramTimestamp);

	public abstract String getAssigneeKey();

	public abstract void save()
			throws ScheduleException;

	public abstract void setFixVersions(Collection<Task2> paramCollection);

	public abstract java.sql.Timestamp getResolutionDate();

	public abstract String getModifiedBy();

	public abstract String getIssueTypeName();

	/**
	 * Both the created and the updated timestamps can be set as well as read.
	 */
	public abstract java.sql.Timestamp getCreated();

	public abstract void setCreated(java.sql.Timestamp paramTimestamp);

	public abstract void setValue(Object paramObject);

	public abstract Collection<Component> getComponents();

	public abstract void setComponents(Collection<Component> paramCollection);

	public abstract Object convertValue(Object paramObject);

	public abstract void replaceLabel(String paramString1, String paramString2);

	public abstract void copyLabelsFrom(ScheduleItem paramTaskAdapter);

	public abstract Collection<String> getLabels();

	public abstract void addLabels(String... paramVarArgs);

	/**
	 * Runs the workflow action that leads from the first status id to the second.
	 */
	public abstract boolean transitionStatus(String paramString1, String paramString2);

	public abstract void replaceComponent(String paramString1, String paramString2);

	public abstract String getAssigneeId(String paramString);

	public abstract String getReporterId(String paramString);

	public abstract boolean hasWorklogs();

	public abstract boolean hasStartedWorklog();

	/**
	 * The first worklog start comes back as a Calendar, unlike the Timestamp dates elsewhere.
	 */
	public abstract Calendar getFirstWorklogStart();

	public abstract String getWorklogsJson();

	public abstract boolean isResolved();

	public abstract void update(boolean sendMail);

	/**
	 * Unlike update, deleting can fail with ScheduleException.
	 */
	public abstract void delete(boolean sendMail)
			throws ScheduleException;

	/**
	 * Editability is judged for a given Issue2 that is passed in.
	 */
	public abstract boolean isEditableBy(Issue2 paramIssueAdapter);

	public abstract void reset();
}
