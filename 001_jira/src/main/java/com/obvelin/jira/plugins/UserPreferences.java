/*
 * Holds one user's display, refresh and calendar options, stored as a map under the user key in a
 * Settings record fetched by USER_PREFERENCE_KEY. The constructor loads that map into the fields,
 * and savePreferences writes a fresh map back and then invalidates the user key in
 * ServiceRegistry. importSettings and exportSettings move the same options between Properties or
 * JSON and a module's GanttSettings, while resetSettings and applyDefaults restore defaults. The
 * user's calendar is a WorkCalendar whose blank weekend, schedule and colour values are filled
 * from its parent calendar or, when it has none, from the project's calendar.
 */
package com.obvelin.jira.plugins;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.obvelin.jira.calendar.ProjectCalendar2;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Settings;
import com.obvelin.jira.module.ModuleBase;
import net.sf.json.JSONObject;

public class UserPreferences {
	
	public static final String USER_PREFERENCE_KEY = "jgcp-user-preference";

    /**
     * Holds each user's map, keyed by userKey.
     */
    private Settings preferenceStore;
    
	private String userKey;
    
    /**
     * autoRefresh, refreshInterval, the load intervals, settingMode and both spreadsheet-width
     * fields are not among the values savePreferences writes. They live only in memory and in the
     * module's GanttSettings.
     */
    private boolean autoRefresh = false;
    
    private boolean cacheEnabled = true;

    private String loadStartInterval = "";

    private String loadEndInterval = "";
    
    private String refreshInterval = "";
    
    private boolean toolbar = false;
    
    /**
     * Stored as a DisplayOption ordinal, so reordering that enum changes what saved values mean.
     */
    private int displayOption = DisplayOption.SpreadsheetAndDiagram.ordinal();

    /**
     * Stored as a LinkOption ordinal, with the same ordering rule.
     */
    private int linkOption = LinkOption.Dialog.ordinal();
    
    /**
     * Stored as a WorkloadOption ordinal; older maps without a value keep Undefine.
     */
    private int workloadOption = WorkloadOption.Undefine.ordinal();
    
    private String spreadSheetViewWidth = "";
    
    private boolean autoSpreadSheetWidth = false;
    
    /**
     * Null until stored preferences or an update create it. While it is null, loadCalendar serves
     * the project's calendar instead.
     */
    private WorkCalendar calendar;
    
    /**
     * A blank value makes getProjectKey fall back to the default settings' current calendar.
     */
    private String projectKey = "";
    
    /**
     * Stays null until loadPreferences falls back to the configured date format.
     */
    private String dateFormat;
    
    private boolean autoPrintAndClose = true;
    
    private boolean settingMode = false;
    
    private boolean startUpScrollToToday = false;
    
    private boolean refreshScrollToToday = false;
    
    private String overloadTimeout = "";
    
    private String maxNumberOfIssues = GanttSettings.DEFAULT_MAX_ISSUES;
    
    private String defaultStandardIssueType = "";
    
    private String defaultSubIssueType = "";
    
    /**
     * Registry config captured at construction. It supplies the fallback project key and the
     * default date format.
     */
    private TimeTrackingSettings defaultSettings;
    
    /**
     * Package-private. It loads immediately, so userKey must be set before loadPreferences runs;
     * the config is read from ServiceRegistry again inside it.
     */
    UserPreferences(String userKey) {
    	this.defaultSettings = ServiceRegistry.getInstance().getConfig();
        this.userKey = userKey;
        if (preferenceStore == null) {
			preferenceStore = JiraHelper2.getRecord(
					UserPreferences.USER_PREFERENCE_KEY,
					Long.valueOf(100));
		}
        loadPreferences();
    }

	/**
	 * Persisted by ordinal through the int fields, so new constants must go at the end.
	 */
	public enum DisplayOption {
    	SpreadsheetAndDiagram,
    	Spreadsheet,
    	Diagram
    }
    
    public enum LinkOption {
    	Dialog,
    	SameWindow,
    	Tab,
    	NewWindow
    }

    public enum WorkloadOption {
    	None,
    	Spent,
    	Estimation,
    	Undefine
    }
    
	public boolean isAutoRefresh() {
		return autoRefresh;
	}

	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	/**
	 * Unlike most setters here, this one saves immediately.
	 */
	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
		savePreferences();
	}

	public String getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(String refreshInterval) {
		this.refreshInterval = refreshInterval;
	}
	
	public boolean isAutoPrintAndClose() {
		return autoPrintAndClose;
	}

	public void setAutoPrintAndClose(boolean autoPrintAndClose) {
		this.autoPrintAndClose = autoPrintAndClose;
	}

	public boolean isSettingMode() {
		return settingMode;
	}

	public void setSettingMode(boolean settingMode) {
		this.settingMode = settingMode;
	}

	public boolean isStartUpScrollToToday() {
		return startUpScrollToToday;
	}
	
	public String getMaxNumberOfIssues() {
		return maxNumberOfIssues;
	}
	
	public void setMaxNumberOfIssues(String maxNumberOfIssues) {
		this.maxNumberOfIssues = maxNumberOfIssues;
	}

    public String getDefaultStandardIssueType() {
		return defaultStandardIssueType;
	}
    
    public void setDefaultStandardIssueType(String defaultStandardIssueType) {
		this.defaultStandardIssueType = defaultStandardIssueType;
	}
    
    public String getDefaultSubIssueType() {
		return defaultSubIssueType;
	}
    
    public void setDefaultSubIssueType(String defaultSubIssueType) {
		this.defaultSubIssueType = defaultSubIssueType;
	}

	public void setStartUpScrollToToday(boolean startUpScrollToToday) {
		this.startUpScrollToToday = startUpScrollToToday;
	}

	public boolean isRefreshScrollToToday() {
		return refreshScrollToToday;
	}

	public void setRefreshScrollToToday(boolean refreshScrollToToday) {
		this.refreshScrollToToday = refreshScrollToToday;
	}

	public String getOverloadTimeout() {
		return overloadTimeout;
	}

	public void setOverloadTimeout(String overloadTimeout) {
		this.overloadTimeout = overloadTimeout;
	}

	public boolean isToolbar() {
		return toolbar;
	}

	public void setToolbar(boolean toolbar) {
		this.toolbar = toolbar;
	}

	public int getDisplayOption() {
		return displayOption;
	}

	public void setDisplayOption(int displayOption) {
		this.displayOption = displayOption;
	}

	public int getLinkOption() {
		return linkOption;
	}

	public void setLinkOption(int linkOption) {
		this.linkOption = linkOption;
	}

	public int getWorkloadOption() {
		return workloadOption;
	}

	public void setWorkloadOption(int workloadOption) {
		this.workloadOption = workloadOption;
	}

	public String getSpreadSheetViewWidth() {
		return spreadSheetViewWidth;
	}

	public void setSpreadSheetViewWidth(String spreadSheetViewWidth) {
		this.spreadSheetViewWidth = spreadSheetViewWidth;
	}

	public boolean isAutoSpreadSheetWidth() {
		return autoSpreadSheetWidth;
	}

	public void setAutoSpreadSheetWidth(boolean autoSpreadSheetWidth) {
		this.autoSpreadSheetWidth = autoSpreadSheetWidth;
	}
	
	/**
	 * Lazily fills a null or whitespace-only key from the default settings and keeps it in the
	 * field without saving.
	 */
	public String getProjectKey() {
		if (projectKey == null || projectKey.trim().length() == 0) {
			projectKey = defaultSettings.getCurrentCalendar();
		}
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		// Saves only on a real change, so setting the same value is a no-op. Passing null over a
		// non-null key stores null and saves, and getProjectKey then refills it.
		if (this.projectKey == null || !this.projectKey.equals(projectKey)) {
			this.projectKey = projectKey;
			savePreferences();
		}
	}
	
	/**
	 * While no personal calendar exists, returns the project's calendar from ProjectCalendar2
	 * without keeping it. Only when that lookup gives null does it create and keep an empty
	 * personal calendar. Once the field is set, that calendar is returned.
	 */
	public WorkCalendar loadCalendar() {
		if (calendar == null) {
			WorkCalendar foundCalendar = ProjectCalendar2
					.getCalendar(getProjectKey());
			if (foundCalendar != null) {
				return foundCalendar;
			}
		}
		if (calendar == null) {
			calendar = new WorkCalendar("");
		}
		return getCalendar();
	}
	
	public WorkCalendar getCalendar() {
		return calendar;
	}

	public void setCalendar(WorkCalendar calendar) {
		this.calendar = calendar;
	}
	
	@SuppressWarnings("unchecked")
	public void loadPreferences() {
		Map<String, Object> map = (Map<String, Object>) preferenceStore
				.getMapProperty(userKey);
		if (map != null && map.size() > 0) {
			toolbar = (Boolean) map.get("");
			displayOption = (Integer) map.get("");
			linkOption = (Integer) map.get("");
			if (map.get("") != null) {
				workloadOption = (Integer) map.get("");
			}
			// Read only when present, so maps saved without "cached" keep cacheEnabled true.
			if (map.containsKey("cached")) {
				cacheEnabled = (Boolean) map.get("cached");
			}
			projectKey = (String) map.get("");
			String primaryIds = (String) map.get("");
			String secondaryIds = (String) map.get("");

			String weekendDays = (String) map.get("");
			String dailySchedule = (String) map.get("");
			String color = (String) map.get("");
			// The personal calendar is created, named by userKey, only when a stored map exists.
			if (calendar == null) {
				calendar = new WorkCalendar(userKey);
			}
			calendar.parseSecondaryIds(secondaryIds);
			calendar.parsePrimaryIds(primaryIds);
			calendar.parseWeekendDays(weekendDays);
			calendar.parseDailySchedule(dailySchedule);
			calendar.setColor(color);

			// load the parent pointer (if the old props contain any)
			String note = (String) map.get("pid");
			if (note != null) {
				calendar.setNote(note);
			}
			Boolean inheritTND = (Boolean) map.get("");
			if (inheritTND != null) {
				calendar.setSecondaryEnabled(inheritTND);
			}
			// "dailyInh" drives setScheduleEnabled; when it is absent, the calendar keeps its own
			// value.
			Boolean hoursPerDay = (Boolean) map.get("dailyInh");
			if (hoursPerDay != null) {
				calendar.setScheduleEnabled(hoursPerDay);
			}
			dateFormat = (String) map.get("");
			Boolean autoPrint = (Boolean) map.get("");
			if (autoPrint == null) {
				autoPrint = Boolean.TRUE;
			}
			autoPrintAndClose = autoPrint;
		}
		// Runs whether or not a map was found, so dateFormat stays null only if the config itself
		// returns null.
		if (dateFormat == null) {
			dateFormat = ServiceRegistry.getInstance().getConfig().getDateFormat();
		}
	}

	public void savePreferences() {
		// A new map replaces the stored one completely on each save, so any key not put here is
		// dropped.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("", toolbar);
		map.put("", displayOption);
		map.put("", linkOption);
		map.put("", workloadOption);
		map.put("", projectKey);
		// Without a calendar, no calendar values (pid and dailyInh included) are written, and
		// earlier stored calendar values are lost.
		if (calendar != null) {
			map.put("", calendar
					.formatPrimaryIds());
			map.put("", calendar
					.formatSecondaryIds());
			map.put("", calendar
					.formatWeekendDays());
			map.put("",
					calendar.formatDailySchedule());
			map.put("", calendar.getColor());
			map.put("pid", calendar.getNote());
			map.put("", calendar
					.isSecondaryEnabled());
			map.put("dailyInh", calendar.isScheduleEnabled());
		}
		map.put("", dateFormat);
		map.put("", autoPrintAndClose);
		map.put("", overloadTimeout);
		map.put("sustt", startUpScrollToToday);
		map.put("", maxNumberOfIssues);
		map.put("",
				refreshScrollToToday);
		map.put("cached", cacheEnabled);
		map.put("", defaultStandardIssueType);
		map.put("dsit", defaultSubIssueType);
		
		// The write comes before invalidate(userKey), so anything reloaded after invalidation sees
		// the new map.
		preferenceStore.setMapProperty(userKey, map);
		ServiceRegistry.getInstance().invalidate(userKey);
	}
	
	/**
	 * Absent boolean properties parse as false, so a missing autoPrintAndClose turns that option
	 * off. displayOption, linkOption and workloadOption must be integer text; Integer.parseInt
	 * throws on anything else, leaving earlier setters applied and nothing saved.
	 */
	public void importSettings(ModuleBase module, Properties pps) {
		String format = pps.getProperty("dateFormat");
		setRefreshInterval(pps.getProperty("refreshInterval"));
		setDisplayOption(Integer.parseInt(pps
				.getProperty("displayOption")));
		setLinkOption(Integer.parseInt(pps.getProperty("linkOption")));
		setWorkloadOption(Integer.parseInt(pps
				.getProperty("workloadOption")));
		setToolbar(Boolean.valueOf(pps
				.getProperty("HideToolbar")));
		setDateFormat(format);
		setAutoSpreadSheetWidth(Boolean.parseBoolean(pps
				.getProperty("autoSpreadSheetWidth")));
		// With auto width on, the width is cleared to "" and that empty value is also what the
		// module receives.
		if (!autoSpreadSheetWidth) {
			setSpreadSheetViewWidth(pps
					.getProperty("spreadSheetViewWidth"));
		} else {
			setSpreadSheetViewWidth("");
		}
		setAutoRefresh(Boolean.parseBoolean(pps
				.getProperty("autoRefresh")));
		setAutoPrintAndClose(Boolean.parseBoolean(pps
				.getProperty("autoPrintAndClose")));
		setSettingMode(Boolean.parseBoolean(pps
				.getProperty("settingMode")));
		loadStartInterval = pps.getProperty("loadStartInterval");
		loadEndInterval = pps.getProperty("loadEndInterval");
		// This setter saves at once, so a save happens partway through the import; the
		// savePreferences below then writes the complete state.
		setCacheEnabled(Boolean.parseBoolean(pps
				.getProperty("cacheEnabled")));
		setOverloadTimeout(pps.getProperty("overloadTimeout"));
		setStartUpScrollToToday(Boolean.parseBoolean(pps
				.getProperty("startUpScrollToToday")));
		setMaxNumberOfIssues(pps
				.getProperty("maxNumberOfIssues"));
		setRefreshScrollToToday(Boolean.parseBoolean(pps
				.getProperty("refreshScrollToToday")));
		setDefaultStandardIssueType(pps
				.getProperty("defaultStandardIssueType"));
		setDefaultSubIssueType(pps
				.getProperty("defaultSubIssueType"));
		savePreferences();

		// After saving, the same values are pushed to the module, with booleans turned into
		// strings where the interface expects them.
		GanttSettings settings = module.getSettings();
		settings.setLoadStartInterval(loadStartInterval);
		settings.setLoadEndInterval(loadEndInterval);
		settings.setAutoRefresh(autoRefresh);
		settings.setRefreshInterval(refreshInterval);
		settings.setSettingMode(settingMode + "");
		settings.setSpreadSheetWidth(spreadSheetViewWidth);
		settings.setOverloadTimeout(overloadTimeout);
		settings.setStartUpScrollToToday(startUpScrollToToday + "");
		settings.setMaxNumberOfIssues(maxNumberOfIssues);
		settings.setRefreshScrollToToday(refreshScrollToToday + "");
		settings.setDefaultStandardIssueType(defaultStandardIssueType);
		settings.setDefaultSubIssueType(defaultSubIssueType);
	}

	/**
	 * Restores defaults and saves. autoRefresh, refreshInterval, settingMode, cacheEnabled,
	 * projectKey, the width text and the calendar are left untouched, and autoSpreadSheetWidth
	 * becomes true (the field starts false).
	 */
	public void resetSettings() {
		loadStartInterval = "";
		loadEndInterval = "";
		toolbar = false;
		displayOption = DisplayOption.SpreadsheetAndDiagram.ordinal();
		linkOption = LinkOption.Dialog.ordinal();
		workloadOption = WorkloadOption.Undefine.ordinal();
		this.dateFormat = getDefaultDateFormat();
		this.autoPrintAndClose = true;
		this.autoSpreadSheetWidth = true;
		this.overloadTimeout = "";
		this.maxNumberOfIssues = GanttSettings.DEFAULT_MAX_ISSUES;
		this.startUpScrollToToday = false;
		this.refreshScrollToToday = false;
		this.defaultStandardIssueType = "";
		this.defaultSubIssueType = "";
		savePreferences();

	}

	/**
	 * Calls resetSettings, which saves, and then sets the in-memory-only options from GanttSetting
	 * defaults without saving again. Those options are not in the stored map, so nothing more
	 * needs saving. The module receives the GanttSetting defaults directly rather than this
	 * object's values.
	 */
	public void applyDefaults(ModuleBase module) {
		resetSettings();
		this.autoRefresh = false;
		// Boolean.valueOf gives true only for "true" in any letter case.
		this.settingMode = Boolean
				.valueOf(GanttSetting.SettingMode.getDefaultValue());
		this.refreshInterval = GanttSetting.RefreshInterval
				.getDefaultValue();

		GanttSettings settings = module.getSettings();
		settings.setAutoRefresh(false);
		settings.setRefreshInterval(GanttSetting.RefreshInterval
				.getDefaultValue());
		settings.setOverloadTimeout(GanttSetting.OverloadTimeout
				.getDefaultValue());
		settings.setStartUpScrollToToday(GanttSetting.StartUpScrollToToday
				.getDefaultValue());
		settings.setRefreshScrollToToday(GanttSetting.RefreshScrollToToday
				.getDefaultValue());
		settings.setSpreadSheetWidth(GanttSetting.SpreadSheetViewWidth
				.getDefaultValue());
		this.loadStartInterval = GanttSetting.LoadStartInterval
				.getDefaultValue();
		this.loadEndInterval = GanttSetting.LoadEndInterval
				.getDefaultValue();

		settings.setLoadStartInterval(GanttSetting.LoadStartInterval
				.getDefaultValue());
		settings.setLoadEndInterval(GanttSetting.LoadEndInterval
				.getDefaultValue());
		settings.setMaxNumberOfIssues(GanttSetting.MaxNumberOfIssues
				.getDefaultValue());
		settings.setDefaultStandardIssueType(GanttSetting.DefaultStandardIssueType
				.getDefaultValue());
		settings.setDefaultSubIssueType(GanttSetting.DefaultSubIssueType
				.getDefaultValue());
	}

	/**
	 * Serializes the in-memory fields, including those never saved. Its keys (start, end, display,
	 * link) differ from the Properties names importSettings reads (loadStartInterval,
	 * displayOption, linkOption).
	 */
	public String toJson() {
		JSONObject json = new JSONObject();
		json.put("start", loadStartInterval);
		json.put("end", loadEndInterval);
		json.put("autoRefresh", autoRefresh);
		json.put("cacheEnabled", cacheEnabled);
		json.put("refreshInterval", refreshInterval);
		json.put("toolbar", toolbar);
		json.put("display", displayOption);
		json.put("link", linkOption);
		json.put("workloadOption", workloadOption);
		json.put("dateFormat", dateFormat);
		json.put("autoPrintAndClose", autoPrintAndClose);
		json.put("settingMode", settingMode);
		json.put("overloadTimeout", overloadTimeout);
		json.put("startUpScrollToToday", startUpScrollToToday);
		json.put("refreshScrollToToday", refreshScrollToToday);
		json.put("maxNumberOfIssues", maxNumberOfIssues);
		json.put("autoSpreadSheetWidth", autoSpreadSheetWidth);
		json.put("spreadSheetWidth", spreadSheetViewWidth);
		json.put("defaultStandardIssueType", defaultStandardIssueType);
		json.put("defaultSubIssueType", defaultSubIssueType);

		return json.toString();
	}

	/**
	 * Pulls the module's current values into this object and then serializes them. The fields
	 * change without a save, so a later savePreferences persists the pulled timeout, scroll flags,
	 * issue count and issue types.
	 */
	public String exportSettings(ModuleBase module) {
		GanttSettings settings = module.getSettings();
		loadStartInterval = settings.getLoadStartInterval();
		loadEndInterval = settings.getLoadEndInterval();
		autoRefresh = settings.isAutoRefresh();
		settingMode = settings.isSettingMode();
		refreshInterval = settings.getRefreshInterval();
		overloadTimeout = settings.getOverloadTimeout();
		startUpScrollToToday = settings.isStartUpScrollToToday();
		refreshScrollToToday = settings.isRefreshScrollToToday();
		maxNumberOfIssues = settings.getMaxNumberOfIssues();
		autoSpreadSheetWidth = settings.isAutoSpreadSheetWidth();
		spreadSheetViewWidth = settings.getSpreadSheetWidth();
		defaultStandardIssueType = settings.getDefaultStandardIssueType();
		defaultSubIssueType = settings.getDefaultSubIssueType();
		return toJson();
	}
	
	/**
	 * Read live from defaultSettings; resetSettings uses it for dateFormat.
	 */
	public String getDefaultDateFormat() {
		return defaultSettings.getDateFormat();
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getUserKey() {
		return userKey;
	}
	
	/**
	 * The inherit flags and the parent change only for non-blank strings, so "" keeps the current
	 * value; "TRUE" parses as true and any other text as false. The parent is set before
	 * updateCalendar because that method picks its fallback calendar from the note.
	 */
	public void updateCalendarWithOptions(String tac, String tnd,
			String colorCode, String weekend, String tndInherit,
			String daily, String hoursI, String parent) {
		if (calendar == null) {
			calendar = new WorkCalendar(userKey);
		}
		if (tndInherit != null && tndInherit.trim().length() > 0) {
			calendar.setSecondaryEnabled(Boolean.parseBoolean(tndInherit));
		}
		if (hoursI != null && hoursI.trim().length() > 0) {
			calendar.setScheduleEnabled(Boolean.parseBoolean(hoursI));
		}
		if (parent != null && parent.trim().length() > 0) {
			calendar.setNote(parent);
		}
		updateCalendar(tac, tnd, colorCode, weekend, daily);

	}
	
	/**
	 * The ids are parsed as given, even when blank. Only weekend days, the daily schedule and the
	 * colour fall back to the reference calendar when blank. It ends with a full savePreferences.
	 */
	public void updateCalendar(String primaryIds, String secondaryIds,
			String color, String weekendDays, String dailySchedule) {
		if (calendar == null) {
			calendar = new WorkCalendar(userKey);
		}
		calendar.parsePrimaryIds(primaryIds);
		calendar.parseSecondaryIds(secondaryIds);

		// A calendar without a parent (note null or "", as new WorkCalendar(userKey) gives) takes
		// what it leaves blank from the default calendar.
		String projectKey = calendar.getNote();
		if (projectKey == null || GanttSettings.EMPTY_VALUE.equals(projectKey)) {
			projectKey = getProjectKey();
		}
		WorkCalendar preCalendar = ProjectCalendar2
				.getCalendar(projectKey);
		// If neither the parent nor the project key resolves to a calendar, a bare new
		// WorkCalendar() supplies its own defaults.
		if (preCalendar == null) {
			preCalendar = new WorkCalendar();
		}

		// For example, "  " is blank after trim, so the reference calendar's formatted weekend
		// days are parsed instead.
		if (weekendDays == null || weekendDays.trim().length() == 0) {
			weekendDays = preCalendar.formatWeekendDays();
		}
		calendar.parseWeekendDays(weekendDays);

		if (dailySchedule == null || dailySchedule.trim().length() == 0) {
			dailySchedule = preCalendar.formatDailySchedule();
		}
		calendar.parseDailySchedule(dailySchedule);
		if (color == null || color.trim().length() == 0) {
			color = preCalendar.getColor();
		}
		calendar.setColor(color);

		savePreferences();
	}

}
