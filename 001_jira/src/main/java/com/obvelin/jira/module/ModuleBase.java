/*
 * Base class for Gantt view modules. Each subclass supplies an id and a label and seeds default
 * settings in configure, while this class fetches shared services from ServiceRegistry on first
 * use and caches project preferences and calendars for each instance. Lazily fetched values stay
 * until reset clears them. clone gives the copy its own empty caches and resets it, so the copy
 * shares no lazy state with the original. buildKey and buildShortKey build storage keys from the
 * user, the module id and a filter id.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.calendar.CalendarInfo;
import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.LicenseUtil;
import com.obvelin.jira.core.GanttFieldSupport;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.gantt.GanttStateManager;
import com.obvelin.jira.license.LicenseManager2;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.GanttSetting;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TaskEncoder;
import com.obvelin.jira.plugins.TimeTrackingSettings;
import com.obvelin.jira.plugins.UserIssueTimeType;
import com.obvelin.jira.plugins.UserPreferences;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class ModuleBase implements Cloneable {

	/**
	 * Separator between the parts of a key; escapeSeparator replaces it inside user ids with '$'
	 * so the parts stay distinct.
	 */
	private static final char SEPARATOR = ';';

	private GanttSettings settings;
	private GanttStateManager configuration;
	private GanttFieldSupport.GanttIssueFields session;
	private Map<String, UserPreferences> moduleCache = new HashMap<String, UserPreferences>();
	private Map<String, CalendarInfo> calendarCache = new HashMap<String, CalendarInfo>();
	private UserIssueTimeType dataSource;
	/**
	 * Cached result of LicenseUtil.isRestricted; null until isEnabled first runs, and null again
	 * after reset.
	 */
	private Boolean enabled;

	public abstract String getId();

	public abstract String getLabel();

	/**
	 * The shown subclasses call this first and then add settings; this base method sets only the
	 * default standard issue type, to "3".
	 */
	public void configure(GanttSettings settings) {
		settings.putSetting(GanttSetting.DefaultStandardIssueType, "3");
	}

	@Override
	public ModuleBase clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly, so the caches are replaced before reset clears
		// them; without this, reset would empty the original's maps as well.
		ModuleBase clone = (ModuleBase) super.clone();
		clone.moduleCache = new HashMap<String, UserPreferences>();
		clone.calendarCache = new HashMap<String, CalendarInfo>();
		clone.reset();
		return clone;
	}

	public void reset() {
		dataSource = null;
		settings = null;
		session = null;
		configuration = null;
		enabled = null;
		moduleCache.clear();
		calendarCache.clear();
	}

	/**
	 * Filters both the current user's projects and vData through the configuration, using
	 * isEnabled, then serializes both to JSON for this module.
	 */
	public String buildFilter(Collection<Project2> vData, TaskEncoder encoder) {
		Collection<Project2> users = JiraHelper2.getCurrentUserProjects();
		TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();
		users = config.filterUsers(users, isEnabled());
		vData = config.filterUsers(vData, isEnabled());
		return GanttJson.toProjectsJson(this, users, vData, encoder);
	}

	public boolean isEnabled() {
		if (enabled == null) {
			// Computed once and kept until reset, so a later change in the restriction is not seen
			// before then.
			enabled = LicenseUtil.isRestricted();
		}
		return enabled.booleanValue();
	}

	public GanttSettings getSettings() {
		if (settings == null) {
			// Built by the state manager on first use; loadSettings and loadSettingsFor replace
			// this value.
			settings = getConfiguration().createGantt(this);
		}
		return settings;
	}

	public GanttFieldSupport.GanttIssueFields getSession() {
		if (session == null) {
			session = ServiceRegistry.getInstance().getSessionHelper();
		}
		return session;
	}

	public LicenseManager2 getSessionView() {
		return getSession().getSource();
	}

	public synchronized UserIssueTimeType getDataSource() {
		if (dataSource == null) {
			dataSource = ServiceRegistry.getInstance().getSchedule();
		}
		return dataSource;
	}

	public synchronized GanttStateManager getConfiguration() {
		if (configuration == null) {
			configuration = ServiceRegistry.getInstance().getStore();
		}
		return configuration;
	}

	public void save() {
		// Resets the status only when there is a current user holder.
		if (JiraHelper2.getCurrentUserHolder() != null) {
			getConfiguration().resetStatus(this);
		}
	}

	public UserPreferences getDefaultModule() {
		// Requires a current user holder here, unlike save, which checks for null first.
		return getModule(JiraHelper2.getCurrentUserHolder().getField("-1"));
	}

	public UserPreferences getModule(String moduleId) {
		UserPreferences module = moduleCache.get(moduleId);
		// A stored null reads back the same as a missing entry, so a null module is fetched again
		// on the next call.
		if (module == null) {
			module = ServiceRegistry.getInstance().getProject(moduleId);
			moduleCache.put(moduleId, module);
		}
		return module;
	}

	public CalendarInfo getCalendarFor(Issue2 issue) {
		// With a null issue the id is the literal "-1"; otherwise it comes from
		// issue.getField("-1").
		String id = "-1";
		if (issue != null) {
			id = issue.getField("-1");
		}
		return getCalendarById(id);
	}

	/**
	 * One CalendarInfo is cached per id for this instance until reset.
	 */
	public CalendarInfo getCalendarById(String id) {
		CalendarInfo calendar = calendarCache.get(id);
		if (calendar == null) {
			calendar = ServiceRegistry.getInstance().getIssueAdapter(id);
			calendarCache.put(id, calendar);
		}
		return calendar;
	}

	public GanttSettings loadSettings(String key) {
		settings = getConfiguration().createGanttWithKey(this, key);
		return settings;
	}

	public GanttSettings loadSettingsFor(String mailTo) {
		settings = getConfiguration().createGanttForState(this, mailTo);
		return settings;
	}

	/**
	 * Example: user "a;b", module id "p-pj" and shortId "7" give "a$b;p-pj;7", while a null user
	 * gives "p-pj;7".
	 */
	public String buildKey(String userId, String shortId) {
		if (userId != null) {
			return escapeSeparator(userId) + SEPARATOR + getId() + SEPARATOR
					+ shortId;
		}
		return getId() + SEPARATOR + shortId;
	}

	// user;moduleId;filterId
	// - user is null if not user scoped
	public String buildShortKey(String userId) {
		if (userId != null) {
			return escapeSeparator(userId) + SEPARATOR + getId();
		}
		return getId();
	}

	/**
	 * Returns defaultValue unchanged; subclasses return their own values for some keys and pass
	 * the rest to this method.
	 */
	public String getPropertyValue(GanttSetting key, String defaultValue) {
		return defaultValue;
	}

	protected String escapeSeparator(String value) {
		return value.replace(SEPARATOR, '$');
	}

	/**
	 * The base module loads and stores no value; subclasses that have one map it onto a setting.
	 */
	public Object loadValue(GanttSettings settings) {
		return null;
	}

	public void storeValue(GanttSettings settings, Object value) {
	}

	public boolean isProjectScoped() {
		return false;
	}

	public String getCustomFieldsValue() {
		return getSettings().getSettingValue(GanttSetting.CustomFields,
				GanttSetting.CustomFields.getDefaultValue());
	}

}
