/*
 * Stores and reads the Gantt chart plugin's settings as string key/value pairs, all kept in one
 * map property (CONFIG_NAME) of one record (PLUGIN_KEY, CONFIG_ID) obtained from JiraHelper2. Each
 * setter fetches that map, changes one entry and passes the map to saveConfiguration, which
 * increments a counter under CONFIG_TIMESTAMPS_KEY and then writes the map back. Many setters
 * return early without saving when the new value equals the stored one. Getters read through
 * getConfigValue, which maps null-like values to null, and then apply a default for each key. Many
 * getters return a fixed default whenever isLicenseValid returns true, without reading the stored
 * value.
 */
package com.obvelin.jira.gantt;

import com.obvelin.jira.core.DataStoreFacade;
import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.LicenseUtil;
import com.obvelin.jira.data.Session;
import com.obvelin.jira.license.License;
import com.obvelin.jira.plugins.CalendarJsonUtil;
import com.obvelin.jira.plugins.ServiceRegistry;

import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

public class GanttConfig {

	public static final String VERSION_RANGE = "[6,0]";


	public static final String NON_WORKING_DAYS_KEY = "SOYA_NWDAYS";

	public static final String WORK_DAYS_KEY = "SOYA_WORK_DAYS";

	public static final String USER_LIST_KEY = "SOYA_USER_LIST";

	private static final String REFRESH_INTERVAL_KEY = "refresh_interval";
	private static final String AUTO_REFRESH_KEY = "auto_refresh";
	private static final String DATE_FORMAT_KEY = "date_format";
	private static final String ALL_USERS_KEY = "all_users";

	private static final String SPECIFY_USERS_KEY = "specify_users";

	private static final String ALL_PROJECTS_KEY = "all_projects";
	private static final String SCOPE_USERS_KEY = "scope_users";

	private static final String ENABLE_PROJECTS_KEY = "enable_projects";

	private static final String SUPPORT_GREENHOPPER_KEY = "support_greenhopper";

	private static final String CUSTOM_START_KEY = "custom_start";

	private static final String CUSTOM_END_KEY = "custom_end";

	private static final String CUSTOM_CHILDLINK_KEY = "custom_childlink";

	private static final String CUSTOM_DIRECTLINK_KEY = "custom_directlink.direct";

	private static final String SHARE_USERS_KEY= "share_users";

	private static final String SHARE_GROUPS_KEY = "share_groups";

	private static final String SHARE_FILTER_KEY = "share_filter";

	public static final String SEPARATOR = ";";

	/**
	 * Regular expression for splitting a list on commas as well as semicolons, for example "a,b;c"
	 * gives "a", "b" and "c".
	 */
	public static final String SPLIT_PATTERN = "[,;]";

	private static final String GANTT_ACTIVATED_KEY = "gantt.chart.activated";

	public static final String[] DEFAULT_WORK_HOURS = new String[] {"8:00-12:00", "14:00-18:00"};

	/**
	 * The DEFAULT_WORK_HOURS entries joined with SEPARATOR, which gives "8:00-12:00;14:00-18:00".
	 */
	public static final String DEFAULT_WORK_HOURS_STRING = "8:00-12:00" + SEPARATOR + "14:00-18:00";

	private static final String CONFIG_TIMESTAMPS_KEY = "configuration_timestamps";

	public static final String DEFAULT_CALENDAR = "default";
	public static final String CALENDAR_TYPE = "calendar";

	public static final String CURRENT_CALENDAR_KEY = "current_calendar";

	public static final String DEFAULT_COLOR = "F4F4F4;100";

	public static final String PLUGIN_KEY = "soya-ganttchart";

	/**
	 * Together with PLUGIN_KEY, these select the single record and property that hold the whole
	 * settings map.
	 */
	public static final Long CONFIG_ID = new Long(1);
	public static final String CONFIG_NAME = "ganttchart-getConfiguration()";

	/**
	 * Called again by every accessor, so each read and each setter works from the map that the
	 * record returns at the time of the call.
	 */
	private Map<String, String> getConfiguration() {
		return JiraHelper2.getRecord(PLUGIN_KEY, CONFIG_ID).getMapProperty(CONFIG_NAME);
	}

	/**
	 * Values such as null, JSONNull, "null" or blank text come back as null, so callers only need
	 * to test for null before applying their default.
	 */
	private String getConfigValue(String name) {
		return toNullableString(getConfiguration().get(name));
	}

	/**
	 * The counter is written into a map fetched afresh by bumpConfigTimestamp, not into the map
	 * passed in, and it is bumped before that map is stored.
	 */
	public void saveConfiguration(Map<String, String> configuration ) {
		bumpConfigTimestamp();
		JiraHelper2.getRecord(PLUGIN_KEY, CONFIG_ID).setMapProperty(CONFIG_NAME, configuration);
	}

	/**
	 * Null equals only null, so an old value of null and a new value of "" compare as different
	 * and the setter saves.
	 */
	boolean valuesEqual(String lhs, String rhs) {
		return (lhs == null && rhs == null) || (lhs != null && lhs.equals(rhs));
	}

	/**
	 * Returns false only when a current license exists, is fully valid and has not expired; in
	 * every other case, including no license, it returns true, and the getters below then fall
	 * back to their fixed defaults.
	 */
	boolean isLicenseValid() {
		final License currentLicense = LicenseUtil.getCurrentLicense();
		if (currentLicense != null && currentLicense.isFullyValid() && !currentLicense.isExpired()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * For example, a stored counter of "4" becomes "5"; a missing or unparsable counter counts as
	 * 0, so the first bump writes "1".
	 */
	public void bumpConfigTimestamp() {
		long timestamp = getConfigTimestamp();
		getConfiguration().put(CONFIG_TIMESTAMPS_KEY, "" + (timestamp + 1));
	}

	public long getConfigTimestamp() {
		String timestamp = getConfigValue(CONFIG_TIMESTAMPS_KEY);
		try {
			// A missing value reaches parseLong as null, which also throws NumberFormatException
			// and so gives 0.
			return Long.parseLong(timestamp);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean isScopeUsers() {
		if (isLicenseValid()) {
			return false;
		}

		String value = getConfigValue(SCOPE_USERS_KEY);
		if (value == null) {
			return false;
		}
		return Boolean.valueOf(value);
	}

	public void setScopeUsers(boolean scopeUsers) {
		Map<String, String> configuration = getConfiguration();
		// False is stored by removing the key, and isScopeUsers reads a missing key as false.
		if( !scopeUsers ) {
			configuration.remove(SCOPE_USERS_KEY);
		} else {
			configuration.put(SCOPE_USERS_KEY, "true");
		}
		saveConfiguration(configuration);
	}

	public void setGanttChartActivated(String activated) {
		Map<String, String> configuration = getConfiguration();
		configuration.put(GANTT_ACTIVATED_KEY, activated);
		saveConfiguration(configuration);
	}

	public boolean isGanttChartActivated() {
		String value = getConfigValue(GANTT_ACTIVATED_KEY);
		if (value == null) {
			return false;
		}
		return Boolean.valueOf(value);
	}

	public String getCurrentCalendar() {
		if (isLicenseValid()) {
			return DEFAULT_CALENDAR;
		}
		boolean unexisted = false;
		String value = getConfigValue(CURRENT_CALENDAR_KEY);
		Map<String, ?> userMap = GanttJson.getUserMap();
		// The stored calendar id counts only while it is still a key of GanttJson.getUserMap(); an
		// id no longer there falls back to DEFAULT_CALENDAR.
		unexisted = (value == null) ? true : !userMap.keySet().contains(value);
		if (unexisted || value == null) {
			return DEFAULT_CALENDAR;
		}
		return value;
	}

	public void setCurrentCalendar(String calendarId) {
		Map<String, String> configuration = getConfiguration();
		configuration.put(CURRENT_CALENDAR_KEY, calendarId);
		saveConfiguration(configuration);
	}

	public String getSystemCalendar() {
		if (isLicenseValid()) {
			// If the license is not valid, return the default calendar as the system calendar.
			JSONObject jsonObject = CalendarJsonUtil.createDefaultJson();
			JSONArray calendars = new JSONArray();
			calendars.add(jsonObject);
			return calendars.toString();
		}

		return getConfigValue("system_calendar");
	}

	public void setSystemCalendar(String systemCalendar) {
		Map<String, String> configuration = getConfiguration();
		// Calling toString on the argument makes a null argument throw before anything is saved.
		configuration.put("system_calendar", systemCalendar.toString());
		saveConfiguration(configuration);
	}

	public void setCustomStart(String startDate) {
		Map<String, String> configuration = getConfiguration();
		String oldStartDate = configuration.get(CUSTOM_START_KEY);
		// The old value is normalised so a stored blank or "null" counts as null; for example, old
		// "" with new null compares equal and nothing is saved.
		oldStartDate = toNullableString(oldStartDate);

		if (valuesEqual(oldStartDate, startDate)) {
			return;
		}
		configuration.put(CUSTOM_START_KEY, startDate);
		saveConfiguration(configuration);
	}

	public boolean hasCustomDates() {
		String start = getCustomStart();
		String end = getCustomEnd();

		// True when either the start or the end is non-empty; both getters already return null for
		// blank values.
		return (start != null && start.length() > 0) || (end != null && end.length() > 0);
	}

	public void setCustomEnd(String endDate) {
		Map<String, String> configuration = getConfiguration();
		String oldEndDate = configuration.get(CUSTOM_END_KEY);
		oldEndDate = toNullableString(oldEndDate);

		if (valuesEqual(oldEndDate, endDate)) {
			return;
		}
		configuration.put(CUSTOM_END_KEY, endDate);
		saveConfiguration(configuration);
	}

	public void setCustomChildLink(String userKey) {
		Map<String, String> configuration = getConfiguration();
		// Null or empty text removes the key and always saves; any other value is compared with
		// the normalised stored value first and saved only if it differs.
		if (userKey == null || userKey.length() == 0) {
			configuration.remove(CUSTOM_CHILDLINK_KEY);
		} else {
			String oldUserKey = getConfigValue(CUSTOM_CHILDLINK_KEY);
			if (valuesEqual(oldUserKey, userKey)) {
				return;
			}
			configuration.put(CUSTOM_CHILDLINK_KEY, userKey);
		}
		saveConfiguration(configuration);
	}

	public void setCustomDirectLink(boolean isDirect) {
		// Returns early when the current reading already matches; isCustomDirectLink reads true
		// whenever isLicenseValid returns true, so setting true is then a no-op.
		if (isCustomDirectLink() == isDirect) {
			return;
		}
		Map<String, String> configuration = getConfiguration();
		if( isDirect) {
			// Direct linking is the default, so true is stored by removing the key and only false
			// is written out.
			configuration.remove(CUSTOM_DIRECTLINK_KEY);
		} else {
			configuration.put(CUSTOM_DIRECTLINK_KEY, "false");
		}
		saveConfiguration(configuration);
	}

	public String getCustomChildLink() {
		if (isLicenseValid()) {
			return null;
		}
		Object value = getConfigValue(CUSTOM_CHILDLINK_KEY);
		if (value == null || value instanceof JSONNull) {
			return null;
		}
		return value.toString();
	}

	public boolean isCustomDirectLink() {
		if (isLicenseValid()) {
			return true;
		}
		Object value = getConfigValue(CUSTOM_DIRECTLINK_KEY);
		// A missing key means direct linking; any stored text other than "true" in any case reads
		// as false.
		if (value == null || value instanceof JSONNull) {
			return true;
		}
		return "true".equalsIgnoreCase(value.toString());
	}

	public boolean hasCustomChildLink() {
		String userKey = getCustomChildLink();
		return userKey != null && userKey.length() > 0;
	}

	public boolean matchesChildLink(Session session) {
		// When no child link is set, getCustomChildLink returns null and equals gives false; a
		// null link type name on the session throws.
		return session.getLinkTypeName().equals(getCustomChildLink());
	}

	public String getFormattedCustomStart() {
		final String customStart = getCustomStart();
		// Blank or absent values, including the "" that getCustomStart returns when isLicenseValid
		// is true, give null rather than a converted name.
		if( customStart != null && customStart.length() != 0 )
			return ServiceRegistry.getInstance().getSessionHelper().untranslateName(customStart);
		return null;
	}

	public String getCustomStart() {
		if (isLicenseValid()) {
			// Returns "" here, whereas a missing stored value gives null; hasCustomDates and
			// getFormattedCustomStart handle both.
			return "";
		}

		Object value = getConfigValue(CUSTOM_START_KEY);
		return toNullableString(value);
	}

	public String getFormattedCustomEnd() {
		final String customEnd = getCustomEnd();
		if( customEnd != null && customEnd.length() != 0 )
			return ServiceRegistry.getInstance().getSessionHelper().untranslateName(customEnd);
		return null;
	}

	public String getCustomEnd() {
		// Reads the stored value regardless of isLicenseValid.
		Object value = getConfigValue(CUSTOM_END_KEY);

		return toNullableString(value);
	}

	public String toNullableString(Object value) {
		if (value == null || value instanceof JSONNull) {
			return null;
		}
		String stringValue = value.toString();
		// For example "NULL", "null" and "   " all become null, while " x " is returned unchanged
		// with its spaces.
		if ("null".equalsIgnoreCase(stringValue)
				|| stringValue != null && stringValue.trim().length() == 0) {
			return null;
		}

		return stringValue;
	}

	public boolean isSupportGreenHopper() {
		String value = getConfigValue(SUPPORT_GREENHOPPER_KEY);

		if (value == null) {
			// When the option was never saved, the answer comes from DataStoreFacade.isEnabled();
			// once saved, only the exact texts "checked" and "true" enable it.
			return DataStoreFacade.isEnabled();
		}
		return "checked".equals(value) || "true".equals(value);
	}

	public void setSupportGreenHopper(String enable) {
		Map<String, String> configuration = getConfiguration();
		configuration.put(SUPPORT_GREENHOPPER_KEY, enable);
		saveConfiguration(configuration);
	}

	public String getDateFormat() {
		if (isLicenseValid()) {
			return "auto";
		}
		String value = getConfigValue(DATE_FORMAT_KEY);

		return value == null ? "auto" : value;
	}

	public boolean hasDateFormat() {
		String dateFormat = getConfigValue(DATE_FORMAT_KEY);
		// Reads the raw stored value without the isLicenseValid check, so a format counts only
		// when it is non-blank and not "auto".
		return dateFormat != null && dateFormat.trim().length() > 0 && !"auto".equals(dateFormat);
	}

	public void setDateFormat(String dateFormat) {
		Map<String, String> configuration = getConfiguration();
		// Compared with the raw stored value, not normalised, so a stored "" and a new null count
		// as different.
		String oldDateFormat = configuration.get(DATE_FORMAT_KEY);

		if (valuesEqual(oldDateFormat, dateFormat)) {
			return;
		}
		configuration.put(DATE_FORMAT_KEY, dateFormat);
		saveConfiguration(configuration);
	}

	public boolean isAllProjects() {
		if (isLicenseValid()) {
			return true;
		}

		String value = getConfigValue(ALL_PROJECTS_KEY);

		// A missing key means all projects, the same result given when isLicenseValid returns
		// true.
		if (value == null) {
			return true;
		}
		return Boolean.valueOf(value);
	}

	public void setAllProjects(String allProjects) {
		Map<String, String> configuration = getConfiguration();
		String old = configuration.get(ALL_PROJECTS_KEY);

		if (valuesEqual(old, allProjects)) {
			return;
		}
		configuration.put(ALL_PROJECTS_KEY, allProjects);
		saveConfiguration(configuration);
	}

	public String getEnableProjects() {
		if (isLicenseValid()) {
			return "";
		}
		String value = getConfigValue(ENABLE_PROJECTS_KEY);

		if (value == null) {
			return "";
		}

		return value;
	}

	public void setEnableProjects(String enableProjects) {
		Map<String, String> configuration = getConfiguration();
		String old = configuration.get(ENABLE_PROJECTS_KEY);

		if (valuesEqual(old, enableProjects)) {
			return;
		}
		configuration.put(ENABLE_PROJECTS_KEY, enableProjects);
		saveConfiguration(configuration);
	}

	public boolean isAllUsers() {
		String value = getConfigValue(ALL_USERS_KEY);

		// A missing key means all users; any stored text other than "true" in any case gives
		// false.
		if (value == null) {
			return true;
		}
		return Boolean.valueOf(value);
	}

	public void setAllUsers(String allUsers) {
		Map<String, String> configuration = getConfiguration();
		String old = configuration.get(ALL_USERS_KEY);

		if (valuesEqual(old, allUsers)) {
			return;
		}
		configuration.put(ALL_USERS_KEY, allUsers);
		saveConfiguration(configuration);
	}

	public String getSpecifyUsers() {
		String value = getConfigValue(SPECIFY_USERS_KEY);

		if (value == null) {
			return "";
		}

		return value;
	}

	public void setSpecifyUsers(String specifyUsers) {
		Map<String, String> configuration = getConfiguration();
		String old = configuration.get(SPECIFY_USERS_KEY);

		if (valuesEqual(old, specifyUsers)) {
			return;
		}
		configuration.put(SPECIFY_USERS_KEY, specifyUsers);
		saveConfiguration(configuration);
	}

	public boolean isAutoRefresh() {
		String value = getConfigValue(AUTO_REFRESH_KEY);

		if (value == null) {
			return true;
		}
		return Boolean.valueOf(value);
	}

	public void setAutoRefresh(String autoRefresh) {
		Map<String, String> configuration = getConfiguration();
		configuration.put(AUTO_REFRESH_KEY, autoRefresh);
		saveConfiguration(configuration);
	}

	public String getRefreshInterval() {
		String value = getConfigValue(REFRESH_INTERVAL_KEY);

		// Missing or blank values fall back to "5m".
		if (value == null || value.trim().length() == 0) {
			return "5m";
		}

		return value;
	}

	public void setRefreshInterval(String refreshInterval) {
		Map<String, String> configuration = getConfiguration();
		configuration.put(REFRESH_INTERVAL_KEY, refreshInterval);
		saveConfiguration(configuration);

	}

	public void setUserList(String userList) {
		// Stored lowercased so that getUserList always returns lowercase text.
		if (userList != null) {
			userList = userList.toLowerCase();
		}
		Map<String, String> configuration = getConfiguration();
		configuration.put(USER_LIST_KEY, userList);
		saveConfiguration(configuration);
	}

	public String getUserList() {
		Map<String, String> configuration = getConfiguration();
		// A missing entry gives "", so this never returns null.
		String userList = configuration.get(USER_LIST_KEY) == null ? "" : configuration.get(USER_LIST_KEY);
		if (userList != null) {
			userList = userList.toLowerCase();
		}
		return userList;
	}

	public void setShareFilter(String id, String type, String shareFilter) {
		Map<String, String> configuration = getConfiguration();
		// Each share setting gets its own key made of the prefix, type and id, for example id "10"
		// and type "user" give "share_filter-user-10".
		configuration.put(SHARE_FILTER_KEY+"-"+type+'-'+id, shareFilter);
		saveConfiguration(configuration);
	}

	public String getShareFilter(String id, String type) {
		String value = getConfigValue(SHARE_FILTER_KEY+"-"+type+'-'+id);
		if (value == null) {
			// A missing entry reads as "[]", an empty JSON array.
			return "[]";
		}
		return value;
	}

	public void removeShareFilter(String id, String type) {
		Map<String, String> configuration = getConfiguration();
		configuration.remove(SHARE_FILTER_KEY+"-"+type+'-'+id);
		saveConfiguration(configuration);
	}

	public void removeShareUsers(String id, String type) {
		Map<String, String> configuration = getConfiguration();
		configuration.remove(SHARE_USERS_KEY+"-"+type+'-'+id);
		saveConfiguration(configuration);
	}

	public void setShareUsers(String id, String type, String shareUsers) {
		Map<String, String> configuration = getConfiguration();
		configuration.put(SHARE_USERS_KEY+"-"+type+'-'+id, shareUsers);
		saveConfiguration(configuration);
	}

	public String getShareUsers(String id, String type) {
		// Uses the same key layout as setShareUsers and removeShareUsers, so all three must keep
		// the same prefix-type-id order.
		String value = getConfigValue(SHARE_USERS_KEY+"-"+type+'-'+id);
		if (value == null) {
			return "[]";
		}
		return value;
	}

	public void removeShareGroups(String id, String type) {
		Map<String, String> configuration = getConfiguration();
		configuration.remove(SHARE_GROUPS_KEY+"-"+type+'-'+id);
		saveConfiguration(configuration);
	}

	public void setShareGroups(String id, String type, String shareGroups) {
		Map<String, String> configuration = getConfiguration();
		configuration.put(SHARE_GROUPS_KEY+"-"+type+'-'+id, shareGroups);
		saveConfiguration(configuration);
	}

	public String getShareGroups(String id, String type) {
		String value = getConfigValue(SHARE_GROUPS_KEY+"-"+type+'-'+id);
		if (value == null) {
			return "[]";
		}
		return value;
	}
}
