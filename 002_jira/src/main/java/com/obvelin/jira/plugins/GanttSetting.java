/*
 * Defines the fixed set of Gantt view settings, each tying a storage key to a value-type code and
 * a default string. All defaults are fixed when the enum initializes, including those read from
 * GanttStateManager and the service registry configuration. fromKey maps a stored key back to its
 * constant by scanning every value.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.gantt.GanttStateManager;

public enum GanttSetting
{
	/**
	 * With a null key and a null default, this entry is never returned by fromKey.
	 */
	None(null, 0, null),
	AssigneeId("assignees", 0, ""),
	ComponentId("components", 0, "-2"),
	VersionId("versions", 0, "-2"),
	StatusId("status", 0, "-2"),
	
	WidthId("widthColumns", 0, "{'Name':'180'}"),

	/**
	 * The default column layout maps each of the 17 named columns to its position, 0 through 16.
	 */
	MoveId("moveColumns", 0, "{'RowIndex':'0','Tools':'1','Name':'2','Priority':'3','ParentKey':'4','IssueKey':'5','Duration':'6','Rank':'7','StartDate':'8','EndDate':'9','Predecessors':'10','Successors':'11','Units':'12','PercentDone':'13','Responsible':'14','Status':'15','Resolution':'16'}"),
	/**
	 * Written as a column name and a direction separated by a colon.
	 */
	SortId("sortColumns", 0, "EndDate:ASC"),
	IssueTypeId("issueTypes", 0, "-2"),

	HiddenColumnId("hiddenColumns", 0, ""),
	
	ShowReleasedVersionId("showReleasedVersion", 1, "false"),
	LabelId("labels", 0, "-2"),
	AutoScrollingId("autoScrolling", 1, "false"),
	LockedId("locked", 1, "false"),
	GroupId("currentGroupBy", 0, "gantt-group-versions"),
	ProjectsId("projects", 0, "-2"),

	PresetViewId("presetView", 0, "dayWeekAndMonths"),
	BaselineId("baseline", 1, "false"),
	SortingType("sortingType", 0, "definedSort"),

	AutoRefresh("autoRefresh", 1, "false"),
	RefreshInterval("refreshInterval", 0, "5m"),

	/**
	 * Defaults from GanttStateManager are read once, when this enum initializes.
	 */
	ShowEmptyGroupBy("showEmptyGroupBy", 0, GanttStateManager.defaultGroupFlags),

	SettingMode("settingMode", 1, "false"),
	ExpandLevel("expandLevel", 0, "groupby"),
	StartUpScrollToToday("startUpScrollToToday", 1, "false"),

	OverloadTimeout("overloadTimeout", 0, "2m"),

	RefreshScrollToToday("refreshScrollToToday", 1, "false"),
	LoadStartInterval("loadStartInterval", 0, "-4w"),
	LoadEndInterval("loadEndInterval", 0, "4w"),

	DefinedSortingOrder("definedSortingOrder", 0, "[]"),
	MaxNumberOfIssues("maxNumberOfIssues", 0, "100"),

	KeepConnection("keepConnection", 1, "true"),
	
	ConsistenceChecking("consistenceChecking", 0, GanttStateManager.defaultColumnFlags),
	
	CreationId("creationId", 0, ""),
	
	/**
	 * -1:None, -2: All.
	 */
	HighlightId("highlightId", 0, "-1"),
	IndicationId("indications", 0, "-2"),
	
	DefaultStandardIssueType("defaultStandardIssueType", 0, ""),
	DefaultSubIssueType("defaultSubIssueType", 0, ""),

	ShowFixedTaskId("showFixedTask", 1, "false"),//Display Fixed Day Task
	
	ConsistenceColor("consistenceColor", 0, GanttStateManager.emptyColumnFlags),
	
	SpreadSheetViewWidth("spreadSheetViewWidth", 0, ""),
	
	ShowProjects("showProjects", 1, "true"),
	CustomFields("customFields", 0, ""),
	
	DisplayOption("displayOption", 2, "0"),
	LinkOption("linkOption", 2, "0"),

	AutoSpreadSheetWidth("autoSpreadSheetWidth", 1, "true"),
	
	/**
	 * Evaluated once at enum initialization. This needs ServiceRegistry ready then, and later
	 * changes to the cache's date format are not seen.
	 */
	DateFormat("dateFormat", 0, ServiceRegistry.getInstance().getConfig().getDateFormat()),
	
	AutoPrintAndClose("autoPrintAndClose", 1, "true"),
	
	HideToolbar("hideToolbar", 1, "false"),
	NamedFilter("namedFilter", 2, "-1"),
	SelectGroupBy("selectGroupBy", 0, ""),

	DoneScope("doneScope", 0, "LOCAL"),
	WorkloadOption("workloadOption", 2, "-1"),
	
	ResolutionId("resolutions", 0, "-2"),
	;

	/**
	 * Assigned only in the constructor, so each constant keeps its declared values for the life of
	 * the class.
	 */
	private String defaultValue;
	private String key;
	/**
	 * Every entry whose literal default is "true" or "false" uses 1. DisplayOption, LinkOption,
	 * NamedFilter and WorkloadOption use 2, and the rest use 0.
	 */
	private int valueType;
	
	private GanttSetting(String key, int valueType, String defaultValue)
	{
		this.defaultValue = defaultValue;
		this.key = key;
		this.valueType = valueType;
	}
	
	public String getDefaultValue()
	{
		return defaultValue;
	}
	
	public String getKey()
	{
		return key;
	}
	
	public int getValueType()
	{
		return valueType;
	}
	
	/**
	 * Linear scan with exact, case-sensitive matching. A null or unknown key returns null, so
	 * callers must handle null. For example, "locked" gives LockedId, but "Locked" gives null.
	 */
	public static GanttSetting fromKey(String key)
	{
		if (key != null)
		{
			GanttSetting[] settings = GanttSetting.values();
			for (GanttSetting setting : settings)
			{
				if (key.equals(setting.getKey()))
				{
					return setting;
				}
			}
		}

		return null;
	}
}
