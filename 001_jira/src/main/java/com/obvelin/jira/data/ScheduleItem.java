package com.obvelin.jira.data;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;

/**
 * Dates are java.sql.Timestamp, not Calendar or Date. Note the getter names getStartDate2 and
 * getEndDate do not match.
 */
public abstract interface ScheduleItem {

	/**
	 * Varargs, so any number of ids can be added in one call.
	 */
	public abstract void addIds(Long... paramVarArgs);

	public abstract Object adapt(Class paramClass);

	public abstract Long getId2();

	public abstract Long getParentId();

	public abstract ScheduleItem getParent();

	/**
	 * Children are typed Task2, while getSubItems returns ScheduleItem.
	 */
	public abstract Collection<Task2> getChildren();

	public abstract String getDescription();

	public abstract Collection<Long> getDependencyIds();

	public abstract Project2 getProject();

	public abstract String getName2();

	public abstract Issue2 getIssue();

	public abstract Issue2 getResource();

	public abstract String getStatus();

	/**
	 * Offsets and duration are boxed Long values.
	 */
	public abstract Long getStartOffset();

	public abstract Long getEndOffset();

	public abstract Long getDuration();

	public abstract String getPriority();

	public abstract String getColor();

	public abstract String getNote();

	public abstract java.sql.Timestamp getStartDate2();

	public abstract java.sql.Timestamp getEndDate();

	public abstract Collection<ScheduleItem> getSubItems();

	public abstract Object convert(Object paramObject);

	public abstract void setId(Long paramLong);

	public abstract void setName(String paramString);

	public abstract void setSummary(String paramString);

	public abstract void setDescription(String paramString);

	public abstract void setNotes(String paramString);

	public abstract void setStatus(String paramString);

	public abstract void setParentId(Long paramLong);

	public abstract void setProjectId(Long paramLong);

	public abstract void setResourceId(Long paramLong);

	public abstract void setDuration(Long paramLong);

	public abstract void setStartDate(java.sql.Timestamp paramTimestamp);

	public abstract boolean isExpanded();

	public abstract String getOwner();

	public abstract void setUrl(String paramString);

	public abstract void setIssue(Issue2 paramIssueAdapter);

	public abstract void attachIssue(Issue2 paramIssueAdapter);

	public abstract void setColor(String paramString);

	public abstract void setPriority(String paramString);

	public abstract void setEndDate(java.sql.Timestamp paramTimestamp);

	public abstract String getAuthor();

	/**
	 * Persisting can fail with the checked ScheduleException.
	 */
	public abstract void save()
			throws ScheduleException;

	public abstract void setTasks(Collection<Task2> paramCollection);

	public abstract java.sql.Timestamp getCreated();

	public abstract String getModifiedBy();

	public abstract String getUpdatedBy();

	public abstract java.sql.Timestamp getUpdatedTime();

	public abstract void setCreated(java.sql.Timestamp paramTimestamp);

	public abstract void setValue(Object paramObject);

	public abstract Collection<Component> getComponents();

	public abstract void setComponents(Collection<Component> paramCollection);

	public abstract Object convertValue(Object paramObject);

	public abstract void setAttribute(String paramString1, String paramString2);

	/**
	 * addChild takes a ScheduleItem, although getChildren returns Task2.
	 */
	public abstract void addChild(ScheduleItem paramTaskAdapter);

	public abstract Collection<String> getLabels();

	public abstract void addLabels(String... paramVarArgs);

	/**
	 * Attributes are string name/value pairs. hasAttribute checks both parts.
	 */
	public abstract boolean hasAttribute(String paramString1, String paramString2);

	public abstract void putAttribute(String paramString1, String paramString2);

	public abstract String getField(String paramString);

	public abstract String getFieldValue(String paramString);

	public abstract boolean isActive();

	public abstract boolean isVisible();

	public abstract Calendar getCalendar();

	public abstract String getTimeZoneName();

	public abstract boolean isLocked();

	public abstract void update(boolean sendMail);

	/**
	 * Unlike update, deleting can fail with ScheduleException.
	 */
	public abstract void delete(boolean sendMail)
			throws ScheduleException;

	public abstract boolean isOwnedBy(Issue2 paramIssueAdapter);

	public abstract void reset();
}
