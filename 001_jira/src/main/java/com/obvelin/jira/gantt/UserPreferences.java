/*
 * Holds one user's Gantt view preferences and work-calendar settings, and persists them as a map
 * of short keys inside a shared Settings record under the user's lowercased key. The constructor
 * loads the stored map at once. Setters only change fields: save(), setGroupCriteria(),
 * applyProperties(), resetToDefaults() and updateSettingsWithDefaults() write the map back.
 * applyProperties(), applyDefaults() and readFromView() move values between these fields and a
 * module's GanttSettings. toJson() renders the current fields for a client.
 */
package com.obvelin.jira.gantt;

import com.obvelin.jira.calendar.ProjectCalendar2;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Settings;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.GanttSetting;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;
import com.obvelin.jira.plugins.WorkCalendar;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.json.JSONObject;

/**
 * Store a user's preference data.
 */
public class UserPreferences {

	/**
	 * Name of the shared record holding every user's preference map; getStore() passes it to
	 * JiraHelper2.getRecord.
	 */
	public static final String PREFERENCE_KEY = "jgcp-user-preference";

	/**
	 * Lowercased in the constructor, so every load and save of a user uses the same map key
	 * whatever case the caller passed. It stays null if null was passed.
	 */
	private String userKey;

	private boolean autoRefresh = false;

	private String loadStartInterval = "-4w";

	private String loadEndInterval = "4w";

	private String refreshInterval = "5m";

	private boolean hideToolbar = false;

	/**
	 * Stored as an enum ordinal, so 0 is SpreadsheetAndDiagram; the persisted map and the JSON
	 * carry this int, not a name.
	 */
	private int displayOption = ViewMode.SpreadsheetAndDiagram.ordinal();

	private int linkOption = LinkTarget.Dialog.ordinal();

	private String spreadSheetWidth = "";

	private boolean autoSpreadSheetWidth = false;

	/**
	 * Created lazily by load() or updateSettingsWithDefaults() when a stored or given calendar
	 * must be applied; save() writes the calendar keys only when this is non-null.
	 */
	private WorkCalendar settings;
	
	/**
	 * Blank means unset: getGroupCriteria() replaces a blank value with the global current
	 * calendar on first read.
	 */
	private String groupCriteria = "";

	/**
	 * Null until load(); load() falls back to the configured global date format when nothing was
	 * stored.
	 */
	private String dateFormat;

	private boolean autoPrintAndClose = true;
	
	private boolean settingMode = false;
	
    private boolean startUpScrollToToday = false;
    
    private boolean refreshScrollToToday = false;
    
    private String overloadTimeout = "5m";
    
    private String maxNumberOfIssues = "100";
    
    private String defaultStandardIssueType = "";
    
    private String defaultSubIssueType = "";
    
    /**
     * Read once from the registry when the object is built, before the constructor body runs, so
     * load() and getGroupCriteria() can use it.
     */
    private TimeTrackingSettings globalPreferences = ServiceRegistry.getInstance().getConfig();

	/**
	 * @return the maxNumberOfIssues
	 */
	public String getMaxNumberOfIssues() {
		return maxNumberOfIssues;
	}

	/**
	 * @param maxNumberOfIssues the maxNumberOfIssues to set
	 */
	public void setMaxNumberOfIssues(String maxNumberOfIssues) {
		this.maxNumberOfIssues = maxNumberOfIssues;
	}

	/**
	 * Constructor with a userKey.
	 * 
	 * @param userKey
	 */
	public UserPreferences(String userKey) {
		if (userKey != null) {
			this.userKey = userKey.toLowerCase();
		}
		// Loading here means stored values overwrite the field initializers above as soon as the
		// object exists.
		load();
	}

	/**
	 * @return autoRefresh.
	 */
	public boolean isAutoRefresh() {
		return autoRefresh;
	}

	/**
	 * @param autoRefresh
	 */
	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	/**
	 * @return refreshInterval.
	 */
	public String getRefreshInterval() {
		return refreshInterval;
	}

	/**
	 * @param refreshInterval
	 */
	public void setRefreshInterval(String refreshInterval) {
		this.refreshInterval = refreshInterval;
	}
	
	public boolean isAutoPrintAndClose() {
		return autoPrintAndClose;
	}

	public void setAutoPrintAndClose(boolean autoPrintAndClose) {
		this.autoPrintAndClose = autoPrintAndClose;
	}

	/**
	 * @return the settingMode
	 */
	public boolean isSettingMode() {
		return settingMode;
	}

	/**
	 * @param settingMode the settingMode to set
	 */
	public void setSettingMode(boolean settingMode) {
		this.settingMode = settingMode;
	}
	
	/**
	 * @return the startUpScrollToToday
	 */
	public boolean isStartUpScrollToToday() {
	    return startUpScrollToToday;
	}
	
	/**
     * @return the defaultStandardIssueType
     */
	public String getDefaultStandardIssueType() {
	    return defaultStandardIssueType;
	}
	
	/**
	 * @param defaultStandardIssueType the defaultStandardIssueType to set
	 */
	public void setDefaultStandardIssueType(String defaultStandardIssueType) {
	    this.defaultStandardIssueType = defaultStandardIssueType;
	}
	
	/**
	 * @return the defaultSubIssueType
	 */
	public String getDefaultSubIssueType() {
	    return defaultSubIssueType;
	}
	
	/**
	 * @param defaultSubIssueType the defaultSubIssueType to set
	 */
	public void setDefaultSubIssueType(String defaultSubIssueType) {
	    this.defaultSubIssueType = defaultSubIssueType;
	}
	
	/**
	 * @param startUpScrollToToday the startUpScrollToToday to set
	 */
	public void setStartUpScrollToToday(boolean startUpScrollToToday) {
	    this.startUpScrollToToday = startUpScrollToToday;
	}
	
	/**
	 * @return the refreshScrollToToday
	 */
	public boolean isRefreshScrollToToday() {
	    return refreshScrollToToday;
	}
	
	/**
	 * @param refreshScrollToToday the refreshScrollToToday to set
	 */
	public void setRefreshScrollToToday(boolean refreshScrollToToday) {
	    this.refreshScrollToToday = refreshScrollToToday;
	}
	
	/**
     * @return the overloadTimeout
     */
	public String getOverloadTimeout() {
	    return overloadTimeout;
	}
	
	/**
	 * @param overloadTimeout the overloadTimeout to set
	 */
	public void setOverloadTimeout(String overloadTimeout) {
	    this.overloadTimeout = overloadTimeout;
	}

	/**
	 * @return hideToolbar.
	 */
	public boolean isHideToolbar() {
		return hideToolbar;
	}

	/**
	 * @param hideToolbar
	 */
	public void setHideToolbar(boolean hideToolbar) {
		this.hideToolbar = hideToolbar;
	}

	/**
	 * Return the value for indicating what should be displayed, i.e., spreadsheet, gantt chart, or both. 0:
	 * ViewMode.SpreadsheetAndDiagram 1: ViewMode.Spreadsheet 2: ViewMode.Diagram
	 * 
	 * @return The display option.
	 */
	public int getDisplayOption() {
		return displayOption;
	}

	/**
	 * Set the value for displayOption.
	 * 
	 * @param displayOption
	 */
	public void setDisplayOption(int displayOption) {
		this.displayOption = displayOption;
	}

	/**
	 * Return the value for linkOption.
	 */
	public int getLinkOption() {
		return linkOption;
	}

	/**
	 * Set the value for linkOption.
	 * 
	 * @param linkOption
	 */
	public void setLinkOption(int linkOption) {
		this.linkOption = linkOption;
	}

	/**
	 * @return spreadSheetWidth.
	 */
	public String getSpreadSheetWidth() {
		return spreadSheetWidth;
	}

	/**
	 * @param spreadSheetWidth
	 */
	public void setSpreadSheetWidth(String spreadSheetWidth) {
		this.spreadSheetWidth = spreadSheetWidth;
	}

	/**
	 * @return autoSpreadSheetWidth.
	 */
	public boolean isAutoSpreadSheetWidth() {
		return autoSpreadSheetWidth;
	}

	/**
	 * @param autoSpreadSheetWidth
	 */
	public void setAutoSpreadSheetWidth(boolean autoSpreadSheetWidth) {
		this.autoSpreadSheetWidth = autoSpreadSheetWidth;
	}
	
	/**
	 * @return groupCriteria
	 */
	public String getGroupCriteria() {
		// The fallback is kept in the field but not saved. A later save(), for example from
		// updateSettingsWithDefaults(), persists it.
		if (groupCriteria == null || groupCriteria.trim().length() == 0) {
			groupCriteria = globalPreferences.getCurrentCalendar();
		}
		return groupCriteria;
	}
	
	/**
	 * @param groupCriteria
	 */
	public void setGroupCriteria(String groupCriteria) {
		// Null-safe change test, so a store write happens only on a real change: "A" to "A" does
		// nothing, while null to "B" or "A" to null saves.
		if (this.groupCriteria == null ? groupCriteria != null : !this.groupCriteria.equals(groupCriteria)) {
			this.groupCriteria = groupCriteria;
			save();
		}
	}
	
	/**
	 * @return settings
	 */
	public WorkCalendar getSettings() {
		return settings;
	}

	/**
	 * @param settings
	 */
	public void setSettings(WorkCalendar settings) {
		this.settings = settings;
	}
	
	/**
	 * Return the store holding the user preferences.
	 */
	protected Settings getStore() {
		// Fetches the record anew on each call, so load() and save() each get their own handle
		// rather than a cached one.
		return JiraHelper2.getRecord(PREFERENCE_KEY, Long.valueOf(100));
	}
	
	/**
	 * Load user preference.
	 */
	public void load() {

		Settings data = getStore();
		// The exact lowercased key is tried first; the scan below only runs when it gives nothing.
		Map<String, Object> properties = data.getMapProperty(userKey);
		
		if (properties == null || properties.isEmpty()) {
			// Fallback for maps kept under a differently-cased key. The first case-insensitive
			// match that still leaves properties empty is adopted. Once a non-empty map is held,
			// each later match is removed from this record.
			for (String key : data.getPropertyNames()) {
				if (userKey != null && userKey.equalsIgnoreCase(key)) {
					Map<String, Object> souceProperties = data.getMapProperty(key);
					if (properties == null || properties.size() <= 0) {
						properties = souceProperties;
					} else {
						data.removeProperty(key);
					}
				}
			}
		}
		
		// An empty or missing map leaves every field at its initializer value. Only dateFormat
		// gets the global fallback below.
		if ((properties != null) && (properties.size() > 0)) {
			// Reads back the keys that save() writes for toolbar, view, link, group and calendar.
			// The timeout, scroll, issue-limit and issue-type keys that save() also writes are not
			// read here and keep their initializer values.
			hideToolbar = (Boolean) properties.get("ht");
			displayOption = (Integer) properties.get("co");
			linkOption = (Integer) properties.get("lo");
			groupCriteria = (String) properties.get("gc");
			String wds = (String) properties.get("wd");
			String nwds = (String) properties.get("nwd");
			String wses = (String) properties.get("ws");
			String dss = (String) properties.get("ds");
			String color = (String) properties.get("nwc");
			// Reuses an existing calendar object, so a reload parses into the same instance other
			// holders may reference.
			if (settings == null) {
				settings = new WorkCalendar(userKey);
			}
			settings.parseSecondaryIds(nwds);
			settings.parsePrimaryIds(wds);
			settings.parseWeekendDays(wses);
			settings.parseDailySchedule(dss);
			settings.setColor(color);
			String pid = (String) properties.get("pid");
			// pid and the two inheritance flags are applied only when present, so a map written
			// before those keys existed keeps the calendar's own values.
			if (pid != null) {
				settings.setNote(pid);
			}
			Boolean wsInherited = (Boolean) properties.get("wsInh");
			if (wsInherited != null) {
				settings.setSecondaryEnabled(wsInherited);
			}
			Boolean dailyInherited = (Boolean) properties.get("dailyInh");
			if (dailyInherited != null) {
				settings.setScheduleEnabled(dailyInherited);
			}
			dateFormat = (String) properties.get("df");
			Boolean apcValue = (Boolean) properties.get("apc");
			// A missing "apc" entry means true, matching the field's initializer.
			autoPrintAndClose = apcValue == null ? true : apcValue;
		}
		if (dateFormat == null) {
			dateFormat = ServiceRegistry.getInstance().getConfig().getDateFormat();
		}
	}

	/**
	 * Save user preferences.
	 */
	public void save() {
		// A fresh map replaces the user's whole stored entry, so a key left out here is gone from
		// the store after the write.
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("ht", hideToolbar);
		properties.put("co", displayOption);
		properties.put("lo", linkOption);
		properties.put("gc", groupCriteria);
		// Without a calendar no calendar keys are written; load() then reads them as null and
		// hands those nulls to the WorkCalendar parsers.
		if (settings != null) {
			properties.put("wd", settings.formatPrimaryIds());
			properties.put("nwd", settings.formatSecondaryIds());
			properties.put("ws", settings.formatWeekendDays());
			properties.put("ds", settings.formatDailySchedule());
			properties.put("nwc", settings.getColor());
			properties.put("pid", settings.getNote());
			properties.put("wsInh", settings.isSecondaryEnabled());
			properties.put("dailyInh", settings.isScheduleEnabled());
		}
		// loadStartInterval, loadEndInterval, autoRefresh, refreshInterval, spreadsheet width and
		// settingMode are not part of the saved map; they live only in memory and in the module's
		// GanttSettings.
		properties.put("df", dateFormat);
		properties.put("apc", this.autoPrintAndClose);
		properties.put("ot", overloadTimeout);
	    properties.put("sustt", startUpScrollToToday);
	    properties.put("mnoi", maxNumberOfIssues);
	    properties.put("rstt", refreshScrollToToday);
	    properties.put("dit", defaultStandardIssueType);
	    properties.put("dsit", defaultSubIssueType);
		getStore().setMapProperty(userKey, properties);
		// Invalidation follows the write, so whatever the registry holds for this user is dropped
		// only once the new map is stored.
		ServiceRegistry.getInstance().invalidate(userKey);
	}

	/**
	 * Apply properties to current preference.
	 * 
	 * @param properties
	 */
	public void applyProperties(ModuleBase module, Properties properties) {
		// Values arrive as strings. The two Integer.parseInt calls throw NumberFormatException
		// when displayOption or linkOption is missing or not numeric. Boolean.valueOf gives true
		// only for "true" in any case and false for null or anything else, so an absent checkbox
		// reads as unchecked.
		String dateFormatToSave = properties.getProperty("dateFormat");
		setRefreshInterval(properties.getProperty("refreshInterval"));
		setDisplayOption(Integer.parseInt(properties.getProperty("displayOption")));
		setLinkOption(Integer.parseInt(properties.getProperty("linkOption")));
		setHideToolbar(Boolean.valueOf(properties.getProperty("HideToolbar")));
		setDateFormat(dateFormatToSave);
		setAutoSpreadSheetWidth(Boolean.valueOf(properties.getProperty("autoSpreadSheetWidth")));
		// With auto width on, any submitted width is dropped: autoSpreadSheetWidth "true" plus
		// width "300" stores "".
		if (!autoSpreadSheetWidth) {
			setSpreadSheetWidth(properties.getProperty("spreadSheetViewWidth"));
		} else {
			setSpreadSheetWidth("");
		}
		setAutoRefresh(Boolean.valueOf(properties.getProperty("autoRefresh")));
		setAutoPrintAndClose(Boolean.valueOf(properties.getProperty("autoPrintAndClose")));
		setSettingMode(Boolean.valueOf(properties.getProperty("settingMode")));
		// Assigned directly, without a setter; a missing property leaves these null.
		loadStartInterval = properties.getProperty("loadStartInterval");
		loadEndInterval = properties.getProperty("loadEndInterval");
		setOverloadTimeout(properties.getProperty("overloadTimeout"));
	    setStartUpScrollToToday(Boolean.valueOf(properties.getProperty("startUpScrollToToday")));
	    setMaxNumberOfIssues(properties.getProperty("maxNumberOfIssues"));
	    setRefreshScrollToToday(Boolean.valueOf(properties.getProperty("refreshScrollToToday")));
	    setDefaultStandardIssueType(properties.getProperty("defaultStandardIssueType"));
	    setDefaultSubIssueType(properties.getProperty("defaultSubIssueType"));
		// The map is saved before the module is updated, so a failure in the module code below
		// still leaves the new preferences stored.
		save();
		GanttSettings settings = module.getSettings();
		settings.setLoadStartInterval(loadStartInterval);
		settings.setLoadEndInterval(loadEndInterval);
		settings.setAutoRefresh(autoRefresh);
		settings.setRefreshInterval(refreshInterval);
		// GanttSettings takes these flags as strings, so false becomes "false" through
		// concatenation.
		settings.setSettingMode(settingMode + "");
		settings.setSpreadSheetWidth(spreadSheetWidth);
		settings.setOverloadTimeout(overloadTimeout);
	    settings.setStartUpScrollToToday(startUpScrollToToday + "");
	    settings.setMaxNumberOfIssues(maxNumberOfIssues);
	    settings.setRefreshScrollToToday(refreshScrollToToday + "");
	    settings.setDefaultStandardIssueType(defaultStandardIssueType);
	    settings.setDefaultSubIssueType(defaultSubIssueType);
	}

	/**
	 * Resets only the listed fields and saves. refreshInterval, autoRefresh, settingMode,
	 * spreadSheetWidth, groupCriteria and the calendar keep their values. autoSpreadSheetWidth
	 * becomes true here even though its field starts as false.
	 */
	public void resetToDefaults() {
		loadStartInterval = "-4w";
		loadEndInterval = "4w";
		hideToolbar = false;
		displayOption = ViewMode.SpreadsheetAndDiagram.ordinal();
		linkOption = LinkTarget.Dialog.ordinal();
		dateFormat = getDefaultDateFormat();
		autoPrintAndClose = true;
		autoSpreadSheetWidth = true;
		overloadTimeout = "5m";
		maxNumberOfIssues = "100";
		startUpScrollToToday = false;
		refreshScrollToToday = false;
		defaultStandardIssueType = "";
		defaultSubIssueType = "";
		save();
	}
	
	public void applyDefaults(ModuleBase module) {
		// resetToDefaults() saves first. The assignments after it change only fields that save()
		// does not write, so no second save is needed for them.
		resetToDefaults();
		autoRefresh = false;
		// Boolean.valueOf on the setting's default string: only "true" in any case gives true.
		settingMode = Boolean.valueOf(GanttSetting.SettingMode.getDefaultValue());
		refreshInterval = GanttSetting.RefreshInterval.getDefaultValue();
		GanttSettings settings = module.getSettings();
		settings.setAutoRefresh(false);
		settings.setRefreshInterval(GanttSetting.RefreshInterval.getDefaultValue());
		settings.setOverloadTimeout(GanttSetting.OverloadTimeout.getDefaultValue());
		settings.setStartUpScrollToToday(GanttSetting.StartUpScrollToToday.getDefaultValue());
		settings.setRefreshScrollToToday(GanttSetting.RefreshScrollToToday.getDefaultValue());
		settings.setSpreadSheetWidth(GanttSetting.SpreadSheetViewWidth.getDefaultValue());
		// Overrides the "-4w"/"4w" set by resetToDefaults() with the GanttSetting defaults, so the
		// module and these fields agree.
		loadStartInterval = GanttSetting.LoadStartInterval.getDefaultValue();
		loadEndInterval = GanttSetting.LoadEndInterval.getDefaultValue();
		settings.setLoadStartInterval(GanttSetting.LoadStartInterval.getDefaultValue());
		settings.setLoadEndInterval(GanttSetting.LoadEndInterval.getDefaultValue());
		settings.setMaxNumberOfIssues(GanttSetting.MaxNumberOfIssues.getDefaultValue());
		settings.setDefaultStandardIssueType(GanttSetting.DefaultStandardIssueType.getDefaultValue());
		settings.setDefaultSubIssueType(GanttSetting.DefaultSubIssueType.getDefaultValue());
	}
	
	/**
	 * The JSON keys are not the store keys: hideToolbar goes out as "toolbar", displayOption as
	 * "display", linkOption as "link", and the load intervals as "start" and "end". Values are
	 * written even when null.
	 */
	public String toJson() {
		JSONObject jso = new JSONObject();
		jso.put("start", loadStartInterval);
		jso.put("end", loadEndInterval);
		jso.put("autoRefresh", autoRefresh);
		jso.put("refreshInterval", refreshInterval);
		jso.put("toolbar", hideToolbar);
		jso.put("display", displayOption);
		jso.put("link", linkOption);
		jso.put("dateFormat", dateFormat);
		jso.put("autoPrintAndClose", autoPrintAndClose);
		jso.put("settingMode", settingMode);
		jso.put("overloadTimeout", overloadTimeout);
		jso.put("startUpScrollToToday", startUpScrollToToday);
		jso.put("refreshScrollToToday", refreshScrollToToday);
		jso.put("maxNumberOfIssues", maxNumberOfIssues);
		jso.put("autoSpreadSheetWidth", autoSpreadSheetWidth);
		jso.put("spreadSheetWidth", spreadSheetWidth);
		jso.put("defaultStandardIssueType", defaultStandardIssueType);
		jso.put("defaultSubIssueType", defaultSubIssueType);
		return jso.toString();
	}
	
	/**
	 * Copies the module's current settings into these fields without saving, then returns them as
	 * JSON. Toolbar, display, link and date format keep their own values.
	 */
	public String readFromView(ModuleBase module) {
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
		spreadSheetWidth = settings.getSpreadSheetWidth();
		defaultStandardIssueType = settings.getDefaultStandardIssueType();
		defaultSubIssueType = settings.getDefaultSubIssueType();
		return toJson();
	}
	
	public String getDefaultDateFormat() {
		return globalPreferences.getDateFormat();
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * Constants are persisted by ordinal, so reordering or inserting a constant changes how stored
	 * ints are read.
	 */
	public enum ViewMode {
		SpreadsheetAndDiagram, Spreadsheet, Diagram,
	}

	/**
	 * Stored by ordinal like ViewMode; Dialog, at 0, is the initial linkOption.
	 */
	public enum LinkTarget {
		Dialog, SameWindow, Tab, NewWindow,
	}

	public String getUserKey() {
		return userKey;
	}

	/**
	 * Blank or null flag and note strings leave the calendar's current values in place.
	 * Boolean.parseBoolean gives true only for "true" in any case, so "yes" sets false. The note
	 * must be set before the call below, because that call uses it to pick the default calendar.
	 */
	public void updateSettings(String primaryIds,
			String secondaryIds,
			String color,
			String weekendDays,
			String secondaryEnabled,
			String dailySchedule,
			String scheduleEnabled,
			String note) {
		if (settings == null) {
			settings = new WorkCalendar(userKey);
		}
		if (secondaryEnabled != null && secondaryEnabled.trim().length() > 0) {
			settings.setSecondaryEnabled(Boolean.parseBoolean(secondaryEnabled));
		}
		if (scheduleEnabled != null && scheduleEnabled.trim().length() > 0) {
			settings.setScheduleEnabled(Boolean.parseBoolean(scheduleEnabled));
		}
		if (note != null && note.trim().length() > 0) {
			settings.setNote(note);
		}
		updateSettingsWithDefaults(primaryIds, secondaryIds, color, weekendDays, dailySchedule);
	}

	/**
	 * Ids are parsed as given. Blank weekend days, daily schedule or color are filled from a
	 * default calendar and then the preferences are saved.
	 */
	public void updateSettingsWithDefaults(String primaryIds,
			String secondaryIds,
			String color,
			String weekendDays,
			String dailySchedule) {
		if (settings == null) {
			settings = new WorkCalendar(userKey);
		}
		settings.parsePrimaryIds(primaryIds);
		settings.parseSecondaryIds(secondaryIds);
		// The note picks the default calendar; without one the group criteria are used, which may
		// fall back to the global current calendar.
		String note = settings.getNote();
		if (note == null) {
			note = getGroupCriteria();
		}
		WorkCalendar defaultSettings = ProjectCalendar2.getCalendar(note);
		// With no calendar found under that name, a fresh WorkCalendar supplies the fallback
		// values.
		if (defaultSettings == null) {
			defaultSettings = new WorkCalendar();
		}
		// Example: weekendDays "" and dailySchedule "x" take the default calendar's formatted
		// weekend days but keep "x" as given.
		if (weekendDays == null || weekendDays.trim().length() == 0) {
			weekendDays = defaultSettings.formatWeekendDays();
		}
		settings.parseWeekendDays(weekendDays);
		if (dailySchedule == null || dailySchedule.trim().length() == 0) {
			dailySchedule = defaultSettings.formatDailySchedule();
		}
		settings.parseDailySchedule(dailySchedule);
		if (color == null || color.trim().length() == 0) {
			color = defaultSettings.getColor();
		}
		settings.setColor(color);
		save();
	}
}
