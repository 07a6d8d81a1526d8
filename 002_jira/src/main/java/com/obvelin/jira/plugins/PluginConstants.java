/*
 * Holds the constants shared across the plugin: plugin keys, dependency link and field names, Jira
 * custom field type keys, grouping and mode keys, rule names with the arrays that group them,
 * license message templates and resolution names. Most fields are final literals. version and
 * projectPluginKey are mutable statics, so getVersionedProjectKey builds its result from their
 * current values on every call. PLUGIN_KEY and the feature key arrays are fixed at class
 * initialization from fields declared above them.
 */
package com.obvelin.jira.plugins;

public class PluginConstants
{
  /**
   * Not final; getVersionedProjectKey reads it on each call, so assigning a new number changes
   * every versioned key produced afterwards.
   */
  public static long version = 26L;

  public static final String pluginKey = "com.obvelin.jira.plugins.jira-ganttchart";

  /**
   * Joins the current projectPluginKey and version with a hyphen; with the initial values the
   * result is com.obvelin.jira.plugins.jira-ganttchart-project-26.
   */
  public static String getVersionedProjectKey()
  {
    return projectPluginKey + "-" + version;
  }

  /**
   * Also not final; PLUGIN_KEY copies it once at class initialization, while
   * getVersionedProjectKey reads it on each call, so reassigning it makes the two diverge.
   */
  public static String projectPluginKey = "com.obvelin.jira.plugins.jira-ganttchart-project";

  /**
   * Must stay declared after projectPluginKey, because Java rejects a simple-name forward
   * reference to a static field in a static initializer.
   */
  public static final String PLUGIN_KEY = projectPluginKey;

  public static final String finishToStartDependency = "Finish-to-Start Dependency";

  public static final String finishToFinishDependency = "Finish-to-Finish Dependency";

  public static final String startToStartDependency = "Start-to-Start Dependency";

  public static final String startToFinishDependency = "Start-to-Finish Dependency";

  public static final String childIssueLink = "Child-Issue";

  public static final String fromField = "From";

  public static final String toField = "To";

  public static final String typeField = "Type";

  /**
   * These are Jira's built-in custom field type and searcher keys, written out in full.
   */
  public static final String floatFieldType = "com.atlassian.jira.plugin.system.customfieldtypes:float";

  public static final String multiCheckboxFieldType = "com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes";

  public static final String checkboxSearcherType = "com.atlassian.jira.plugin.system.customfieldtypes:checkboxsearcher";

  public static final String exactNumberFieldType = "com.atlassian.jira.plugin.system.customfieldtypes:exactnumber";

  public static final String textFieldType = "com.atlassian.jira.plugin.system.customfieldtypes:textfield";

  public static final String textSearcherType = "com.atlassian.jira.plugin.system.customfieldtypes:textsearcher";

  public static final String estimateDescription = "The field \"Estimate\" is a full time estimation. A person can be assigned to a task in partial time. This field is for such purpose. The value is a percentage from 1 to 100.";

  public static final String parentTaskLabel = "is parent task of";

  public static final String childTaskLabel = "is child task of";

  public static final String issueEventListenerName = "Issue Event Listener";

  /**
   * defaultNoneValue, defaultNoneValueAlt and noneValueText all hold "-1", while invalidValue uses
   * "-2" so it never matches any of them.
   */
  public static final String defaultNoneValue = "-1";

  public static final String defaultNoneValueAlt = "-1";

  public static final String invalidValue = "-2";

  public static final String groupReportersKey = "gantt-group-reporters";

  public static final String groupAssigneesKey = "gantt-group-assignees";

  public static final String groupIssueTypesKey = "gantt-group-issuetypes";

  public static final String groupComponentsKey = "gantt-group-components";

  public static final String groupVersionsKey = "gantt-group-versions";

  public static final String groupStatusesKey = "gantt-group-statuses";

  public static final String groupLabelsKey = "gantt-group-labels";

  public static final String groupSprintsKey = "gantt-group-sprints";

  public static final String groupCustomKey = "gantt-group-custom";

  public static final String groupScheduleCalendarKey = "gantt-group-scheduleCalendar";

  public static final String groupJiraGroupKey = "gantt-group-jiraGroup";

  public static final String groupNoneKey = "gantt-group-none";

  public static final String dndBetweenIssuesKey = "dnd-between-issues";

  /**
   * Holds the same string as groupVersionsKey, so the two cannot be told apart by value.
   */
  public static final String groupVersionsLegacyKey = "gantt-group-versions";

  /**
   * Level bounds and the default are strings, not numbers, so they must be parsed before any range
   * comparison.
   */
  public static final String maxLevelThree = "3";

  public static final String minLevelOne = "1";

  public static final String defaultLevelOne = "1";

  public static final String dayWeekAndMonthsMode = "dayWeekAndMonths";

  public static final String fullAutoPresetMode = "fullAutoPreset";

  public static final String disableSortMode = "disableSort";

  public static final String enableSortMode = "enableSort";
  public static final String definedSortMode = "definedSort";

  public static final String rescheduleMode = "reschedule";

  public static final String typeValueV = "V";

  public static final String typeValueC = "C";

  public static final String typeValueT = "T";

  public static final String taskSchedulingRule = "TaskScheduling";

  public static final String taskConstraintRule = "TaskConstraint";

  public static final String criticalTaskRule = "CriticalTask";

  /**
   * The arrays repeat the rule literals instead of referencing the constants above, so renaming a
   * rule means editing both the constant and its array entry.
   */
  public static final String[] schedulingRules = { "TaskScheduling", "TaskConstraint", "CriticalTask" };

  public static final String underEstimateRule = "UnderEstimate";

  public static final String dependencySchedulingRule = "DependencyScheduling";

  public static final String dependencyContainerSchedulingRule = "DependencyContainerScheduling";

  public static final String dependencyLoadingRule = "DependencyLoading";

  public static final String resourceAllocationRule = "ResourceAllocation";

  public static final String parentOverdueRule = "ParentOverdue";

  public static final String taskNonWorkingRule = "TaskNonWorking";

  public static final String todayScheduleStartRule = "TodayScheduleStart";

  public static final String[] scheduleWarningRules = { "UnderEstimate", "DependencyScheduling", "DependencyContainerScheduling", "DependencyLoading", "ResourceAllocation", "ParentOverdue", "TaskNonWorking",
      "TodayScheduleStart" };

  public static final String todayOverdueRule = "TodayOverdue";

  public static final String logOverdueRule = "LogOverdue";

  public static final String spentOverdueRule = "SpentOverdue";

  public static final String workloadOverRule = "WorkloadOver";

  public static final String remainingOverdueRule = "RemainingOverdue";

  public static final String parentResolutionRule = "ParentResolution";

  public static final String[] overdueRules = { "TodayOverdue", "LogOverdue", "SpentOverdue", "WorkloadOver", "RemainingOverdue", "ParentResolution" };

  /**
   * These names point at the same array objects as the rule arrays, not copies; Java arrays are
   * mutable, so an element written through either name is seen through the other.
   */
  public static final String[] commonFeatureKeys = schedulingRules;

  public static final String[] standardFeatureKeys = overdueRules;

  public static final String[] extendedFeatureKeys = scheduleWarningRules;

  /**
   * autoModeValue and autoModeAlt share the value "auto".
   */
  public static final String autoModeValue = "auto";

  public static final String saveAction = "save";

  public static final String resetAction = "reset";

  public static final String autoModeAlt = "auto";

  public static final String newMode = "new";

  public static final String manualMode = "manual";

  public static final String leaveMode = "leave";

  public static final String systemCalendarId = "system_calendar";

  /**
   * The numbered braces are positional placeholders; the invalid-license text takes two arguments,
   * the other two license texts one.
   */
  public static final String invalidLicenseMessage = "Invalid license for plugin \"{0}\" ({1})";

  public static final String validLicenseMessage = "Validated license for plugin \"{0}\"";

  public static final String noLicenseMessage = "No license available for plugin \"{0}\"";

  public static final String statusIdFive = "5";

  public static final String statusIdSix = "6";

  public static final String cannotReproduceResolution = "Cannot Reproduce";

  public static final String fixedResolution = "Fixed";

  public static final String duplicateResolution = "Duplicate";

  public static final String incompleteResolution = "Incomplete";

  public static final String noneValueText = "-1";

  public static final String disabledState = "disabled";

  /**
   * A one-character String holding a double quote, not a char.
   */
  public static final String quoteChar = "\"";
}
