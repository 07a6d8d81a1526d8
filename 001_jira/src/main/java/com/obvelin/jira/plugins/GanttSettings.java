/*
 * Declares the settings contract for a schedule chart view along with shared constants: time-scale
 * codes, a date pattern, default column layout and sort, context actions, scopes and empty-string
 * sentinels. UserPreferences pushes its own fields into an instance on import and pulls them back
 * out on export. Both UserPreferences and CalendarJsonUtil compare calendar notes against
 * EMPTY_VALUE to detect a calendar with no parent. Several options are set as strings but read
 * back as booleans or numbers, so callers convert with + "" before setting.
 */
package com.obvelin.jira.plugins;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import com.obvelin.jira.data.Issue2;

public interface GanttSettings {
	
	/**
	 * Time-scale codes run from 0 to 3, from the finest scale (day) to the coarsest (quarter).
	 */
	public static final int VIEW_DAY = 0;
	public static final int VIEW_WEEK = 1;
	public static final int VIEW_MONTH = 2;
	public static final int VIEW_QUARTER = 3;
	
	/**
	 * Four-digit year, two-digit month and two-digit day, separated by dashes.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Maps each column name to its position, 0 to 16. It uses single quotes instead of strict JSON
	 * double quotes, and each index is a string, not a number.
	 */
	public static final String COLUMN_MAPPING = "{'RowIndex':'0','Tools':'1','Name':'2','Priority':'3','ParentKey':'4','IssueKey':'5','Duration':'6','Rank':'7','StartDate':'8','EndDate':'9','Predecessors':'10','Successors':'11','Units':'12','PercentDone':'13','Responsible':'14','Status':'15','Resolution':'16'}";
	public static final String GROUP_BY_KEY = "groupby";
	public static final String EMPTY_TEXT = "";
	public static final String EMPTY_FILTER = "";
	public static final String EMPTY_NAME = "";
	/**
	 * Together with null, this is what the calendar code treats as a missing parent note.
	 */
	public static final String EMPTY_VALUE = "";
	/**
	 * Kept as a string, like the max-issue setter and getter below.
	 */
	public static final String DEFAULT_MAX_ISSUES = "100";
	/**
	 * Uses the same single-quoted style as COLUMN_MAPPING, mapping a column name to its width.
	 */
	public static final String DEFAULT_COLUMN_WIDTHS = "{'Name':'180'}";
	/**
	 * The format is column:direction, here EndDate in ascending order.
	 */
	public static final String DEFAULT_SORT_ORDER = "EndDate:ASC";
	public static final String DEFAULT_VIEW_NAME = "Default";
	
	public static final String NAMED_FILTER_LABEL = "Named Filter";
	
	public static final String ACTION_ADD_CONTEXT = "ADD_CONTEXT";
	public static final String ACTION_DELETE_CONTEXT = "DELETE_CONTEXT";
	public static final String ACTION_SELECT_CONTEXT = "SELECT_CONTEXT";
	public static final String ACTION_RESET_CONTEXT = "RESET_CONTEXT";
	
	public static final String SCOPE_GLOBAL = "GLOBAL";
	public static final String SCOPE_LOCAL = "LOCAL";
	
	public void reload();

	/**
	 * Takes the load window as Date values, while getLoadStartDate and getLoadEndDate return
	 * Calendar.
	 */
	public String buildQuery(String[] urls, Date loadStartDate, Date loadEndDate);
	
	/**
	 * Looks up a value by its GanttSetting key and takes a fallback from the caller; putSetting is
	 * the writing counterpart.
	 */
	public String getSettingValue(GanttSetting key, String defValue);
	
	public String getGroupId();
	
	public String getPresetView();
	
	public String getCreation(String key);
	
	public void setBaseline(boolean isBaseline);

	public boolean isLocked();

	public void setAutoScrolling(boolean checked);

	public boolean isAutoScrolling();

	public Map<Long, Timestamp> getCacheTimestamps();

	public void setSortingType(String type);

	public String getSortingType();

	public void setShowReleasedVersions(boolean checked);

	public boolean isShowProjects();

	public void setAssignee(String assignee);

	public void setProjectSelected(String name, boolean checked);

	public void setSpreadSheetWidth(String spreadSheetWidth);

	public String getSpreadSheetWidth();

	public boolean isAutoSpreadSheetWidth();

	public void addCreationFilter(String filterText);

	public void setComponentSelected(String name, boolean checked);

	public void setComponents(String comp);

	public void setVersionSelected(String name, boolean checked);

	public void setResolutionSelected(String name, boolean checked);

	public void setVersions(String versions);

	public void setShowFixedTasks(boolean show);

	public void setIssueTypeSelected(String name, boolean checked);

	public void setResolutions(String resolutions);

	public void setLocked(boolean checked);

	public void setHiddenColumnSelected(String name, boolean checked);

	public void setKeepConnection(String id);

	public String getHiddenColumns();

	public void setStatusSelected(String name, boolean checked);

	public void setStatus(String status);

	public void setHighlight(String id);

	public void setExpandLevel(String level);

	public void setIssueTypes(String newValues);

	public void setIndicationSelected(String name, boolean checked);

	public void putSetting(GanttSetting key, String string);

	public void setLabelSelected(String label, boolean checked);

	public String getIndication();

	public void setAssigneeSelected(String name, boolean checked);

	public void setLabels(String props);

	public String getLabels();

	public void setAutoRefresh(boolean checked);

	public boolean isAutoRefresh();

	public void setShowProjects(String sids);

	public String getShowEmptyGroupBy();

	public void setShowEmptyGroupBy(String groupbyPref, boolean checked);

	public String getSelectGroupBy();

	public String getMove();

	/**
	 * Takes a string. UserPreferences passes settingMode + "" and reads the boolean back through
	 * isSettingMode.
	 */
	public void setSettingMode(String mode);

	public boolean isSettingMode();

	public Calendar getLoadStartDate();

	public Calendar getLoadEndDate();

	/**
	 * The interval is set as a string, while getLoadStartDate returns a Calendar.
	 */
	public void setLoadStartInterval(String start);

	public String getLoadStartInterval();

	public void setLoadEndInterval(String end);

	public String getLoadEndInterval();

	/**
	 * The interval is available both as text and, from getRefreshIntervalMinutes, as an int.
	 */
	public String getRefreshInterval();

	public int getRefreshIntervalMinutes();

	public void setRefreshInterval(String interval);

	/**
	 * The timeout is set as text and read either as text or, from getOverloadTimeoutSeconds, as an
	 * int.
	 */
	public void setOverloadTimeout(String timeout);

	public String getOverloadTimeout();

	public int getOverloadTimeoutSeconds();

	/**
	 * Both scroll options take strings on the way in but are read back as booleans.
	 */
	public void setStartUpScrollToToday(String scrollToToday);

	public boolean isStartUpScrollToToday();

	public void setRefreshScrollToToday(String scrollToToday);

	/**
	 * Kept as a string in both directions, matching DEFAULT_MAX_ISSUES.
	 */
	public void setMaxNumberOfIssues(String maxNumberOfIssues);
	
	public String getMaxNumberOfIssues();

	public boolean isRefreshScrollToToday();

	public void setPresetView(String key);
	
	/**
	 * Takes one JSON text for the whole order, while the getter looks up a single name.
	 */
	public void setDefinedSortingOrder(String jsonText);
	
	public String getDefinedSortingOrder(String name);

	/**
	 * UserPreferences copies both default issue types to and from these methods on import, export
	 * and reset.
	 */
	public void setDefaultStandardIssueType(String defaultStandardIssueType);
	
	public String getDefaultStandardIssueType();

	public void setDefaultSubIssueType(String defaultSubIssueType);
	
	public String getDefaultSubIssueType();

	/**
	 * Counterpart to UserPreferences.toJson on the module side.
	 */
	public String toJson();

	public boolean isBaseline();

	public String getProjects();

	public long getNamedFilterId();

	public Issue2 getNamedFilter();

	public void putCreationFilter(String key, String value, boolean isFirst);

	public String getDoneScope();

	public String getShowReleasedVersions();

	public String getVersions();

	public String getComponents();

	public String getAssignee();

}
