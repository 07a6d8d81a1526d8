/*
 * Holds the Gantt chart and time-tracking settings. Most values are kept in a GanttConfig store,
 * calendars are read from ProjectCalendar2 and platform options come through JiraHelper2. Most
 * getters take a restricted flag. When it is true, project and user filtering is off, the schedule
 * falls back to the two default work slots, auto refresh is off and a five-day week is used.
 * Project and user lists are stored as comma-separated text: getProjectMap and getUserMap turn
 * them into maps, and the filter, checker and hasXFor methods use those maps to accept or drop
 * items. Calendar settings merge the current calendar, the calendar named in its note and a
 * holiday calendar built from stored dates, while the forced flag lives only in memory.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.calendar.ProjectCalendar2;
import com.obvelin.jira.core.DataStoreFacade;
import com.obvelin.jira.core.DateUtils;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.Session;
import com.obvelin.jira.gantt.GanttConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TimeTrackingSettings {
	
	//~ Static fields/initializers ---------------------------------------------
	
	public static final String NON_WORK_DAYS_KEY = "SOYA_NWDAYS";
	public static final String WORK_DAYS_KEY = "SOYA_WORK_DAYS";
	public static final String USER_LIST_KEY = "SOYA_USER_LIST";
	public static final String BUG_ISSUE_TYPE = "Bug";
	public static final String SEMICOLON = ";";
	
	/**
	 * Regex character class that splits on either a comma or a semicolon, so "a,b;c" gives three
	 * parts.
	 */
	public static final String SPLIT_PATTERN = "[,;]";

	/**
	 * The same two slots as DEFAULT_WORK_HOURS_TEXT, held as an array; getSortedHours returns this
	 * shared array itself when restricted.
	 */
	public static final String[] DEFAULT_WORK_HOURS = new String[] { "8:00-12:00", "14:00-18:00" };
	public static final String DEFAULT_WORK_HOURS_TEXT = "8:00-12:00;14:00-18:00";
	public static final String DEFAULT_CALENDAR = "default";
	public static final String CALENDAR_KEY = "calendar";
	public static final String CURRENT_CALENDAR_KEY = "current_calendar";
	public static final String LIST_SEPARATOR = ", ";
	public static final String DEFAULT_COLOR_SCHEME = "F4F4F4;100";
	/**
	 * Returned by getWeekendDays when the current calendar gives a blank value; countWeekendDays
	 * counts it as two entries.
	 */
	public static final String DEFAULT_WEEKEND_DAYS = "[6,0]";
	
	public static final int SCOPE_NONE = 0;
	public static final int SCOPE_ALL = 1;
	public static final int SCOPE_USERS = 2;
	public static final int SCOPE_GROUPS = 3;
	
	//~ Instance fields --------------------------------------------------------

	private GanttConfig	store	= new GanttConfig();
	private boolean forced = false;
	private boolean forcedSet = false;
	
	//~ Constructors -----------------------------------------------------------

	TimeTrackingSettings() {
	}
	
	//~ Methods ----------------------------------------------------------------
	
	/**
	 * is a flag used to contol the gantt chart access, note that if
	 * this flag is true, the user access control will not have effect.
	 */
	public boolean isForced() {
		return forced;
	}

	/**
	 * true once setForced(boolean) has been called; the flag is only kept in memory.
	 */
	public boolean isForcedSet() {
		return forcedSet;
	}

	public void setForced(boolean forced) {
		// forcedSet is raised even when forced is set to false, so an explicit false can be told
		// apart from the default.
		this.forcedSet = true;
		this.forced = forced;
	}
	
	public boolean isScopeUsers() {
		return store.isScopeUsers();
	}

	public void setScopeUsers(boolean b) {
		store.setScopeUsers(b);
	}

	/**
	 * creates the default calendar; used when no system calendar is stored.
	 */
	protected void reload() {
		CalendarJsonUtil.createDefaultCalendar(this);
	}

	public long getConfigTimestamp() {
		return store.getConfigTimestamp();
	}

	public void bumpConfigTimestamp() {
		store.bumpConfigTimestamp();
	}
	
	public void setUserList(String list) {
		store.setGanttChartActivated(list);
	}

	/**
	 * check the forced flag, if it is set, means the gantt chart is always available.
	 * other wise, the stored activation flag decides.
	 */
	public boolean isAccessAllowed() {
		return isForced() ? true : store.isGanttChartActivated();
	}

	public String getCurrentCalendar() {
		return store.getCurrentCalendar();
	}

	public void setCurrentCalendar(String string) {
		store.setCurrentCalendar(string);
	}

	public String getSystemCalendar() {
		String result = store.getSystemCalendar();
		// A null or blank stored value triggers reload(), which creates the default calendar; the
		// store is then read again and that second value is returned without a further check.
		if (result==null || "".equals(result.trim())) {
			reload();
			return store.getSystemCalendar();
		}
		return result;
	}

	public void setSystemCalendar(String string) {
		store.setSystemCalendar(string);
	}

	public void setCustomStart(String string) {
		store.setCustomStart(string);
		// The fields are looked up again so tasks are built with the new value.
		ServiceRegistry.getInstance().getSessionHelper().loadFields();
	}

	public boolean isSubTasksEnabled() {
		return JiraHelper2.isSubTasksEnabled();
	}
	
	public boolean hasCustomDates() {
		return store.hasCustomDates();
	}

	public void setCustomEnd(String string) {
		store.setCustomEnd(string);
		// The store is written before loadFields runs, so the reloaded fields see the new end
		// value.
		ServiceRegistry.getInstance().getSessionHelper().loadFields();
	}

	public void setCustomChildLink(String string) {
		store.setCustomChildLink(string);
	}

	public String getCustomChildLink() {
		return store.getCustomChildLink();
	}

	public boolean isCustomDirectLink() {
		return store.isCustomDirectLink();
	}

	public void setCustomDirectLink(boolean b) {
		store.setCustomDirectLink(b);
	}
	
	public boolean hasCustomChildLink() {
		return store.hasCustomChildLink();
	}
	
	public boolean matchesChildLink(Session session) {
		return store.matchesChildLink(session);
	}

	public String getFormattedCustomStart() {
		return store.getFormattedCustomStart();
	}

	public String getCustomStart() {
		return store.getCustomStart();
	}

	public String getFormattedCustomEnd() {
		return store.getFormattedCustomEnd();
	}

	public String getCustomEnd() {
		return store.getCustomEnd();
	}
	
	/**
	 * check if work hours has been set in the calendar.
	 * @see getWorkHours(boolean)
	 */
	public boolean isNoWorkHours(boolean restricted) {
		// Any total of zero or less counts as no work hours, including an empty or missing
		// schedule.
		return getWorkHours(restricted)<=0;
	}

	/**
	 * whether the "GH" holiday dates are included, see buildHolidayCalendar().
	 */
	public boolean isSupportGreenHopper() {
		return store.isSupportGreenHopper();
	}

	public void setSupportGreenHopper(String string) {
		store.setSupportGreenHopper(string);
	}

	public String getDateFormat() {
		return store.getDateFormat();
	}

	public boolean hasDateFormat() {
		return store.hasDateFormat();
	}

	public void setDateFormat(String string) {
		store.setDateFormat(string);
	}

	/**
	 * Restricted mode short-circuits to true, so project filtering accepts everything; otherwise
	 * the stored all-projects flag decides.
	 */
	public boolean isUnrestricted(boolean restricted) {
		return restricted ? true : store.isAllProjects();
	}

	public void setAllProjects(String string) {
		store.setAllProjects(string);
	}

	/**
	 * Restricted mode yields an empty project list; otherwise the stored comma-separated project
	 * ids are returned.
	 */
	public String getCalendarText(boolean restricted) {
		return restricted ? "" : store.getEnableProjects();
	}

	public void setEnableProjects(String string) {
		store.setEnableProjects(string);
	}

	/**
	 * Same rule as isUnrestricted but for users: restricted mode or the all-users flag turns user
	 * filtering off.
	 */
	public boolean isRestrictedOff(boolean restricted) {
		return restricted ? true : store.isAllUsers();
	}

	public void setAllUsers(String string) {
		store.setAllUsers(string);
	}

	public Map<String, String> getUserMap(boolean restricted) {
		// When user filtering is off the map is empty, and callers such as the group filter then
		// accept every user without consulting it.
		if (isRestrictedOff(restricted)) return Collections.EMPTY_MAP;
		String value = getWorkHoursSpec(restricted);
		String[] keys = null;
		// split never returns null, so keys stays null only when the stored value is null; an
		// empty value gives one empty entry.
		if (value!=null) keys = value.split(",");
		if (keys==null) return Collections.EMPTY_MAP;
		Map<String, String> results = new HashMap<String, String>();
		for (String key : keys) {
			Issue2 issue = JiraHelper2.getUserHolder(key);
			// Entries with no holder are dropped, and the map is keyed by the holder's getKey(),
			// not by the entry text.
			if (issue!=null) results.put(issue.getKey(), issue.getFieldValue(""));
		}
		return results;
	}

	public Map<String, String> getNonUserMap(boolean restricted) {
		// If filtering is off through the all-users flag, getUserMap is empty, nothing is removed
		// and every user is returned.
		if (restricted) return Collections.EMPTY_MAP;
		Map<String, String> results = new HashMap<String, String>();
		for (Issue2 issue : JiraHelper2.getAllUsers()) {
			results.put(issue.getKey(), issue.getFieldValue(""));
		}
		Map<String, String> existing = getUserMap(restricted);
		if (existing!=null) {
			for (String key : existing.keySet()) {
				results.remove(key);
			}
		}
		return results;
	}

	public Collection<Project2> filterUsers(Collection<Project2> all, boolean restricted) {
		// When unrestricted, the input collection itself is returned; otherwise a new list keeps,
		// in input order, the projects whose id is in getProjectMap.
		Collection<Project2> results = all;
		if (!isUnrestricted(restricted)) {
			results = new ArrayList<Project2>();
			Map<Long, String> map = getProjectMap(restricted);
			for (Project2 project : all) {
				if (map.containsKey(project.getId())) results.add(project);
			}
		}
		return results;
	}

	public Collection<Issue2> filterByCalendar(Collection<Project2> all, boolean restricted) {
		Collection<Issue2> projects = JiraHelper2.getUsersForProjects(filterUsers(all, restricted));
		// User scoping applies only when user filtering is on and the scope-users flag is set;
		// otherwise all users of the kept projects are returned.
		if (!isRestrictedOff(restricted) && isScopeUsers()) {
			Collection<Issue2> results = new ArrayList<Issue2>();
			Map<String, String> map = getUserMap(restricted);
			for (Issue2 i : projects) {
				if (map.containsKey(i.getKey())) results.add(i);
			}
			return results;
		} 
		return projects;
	}

	public AccessChecker newUserFilter(final boolean restricted) {
		return new AccessChecker() {
			// The key map is computed once when the checker is built, but isUnrestricted is asked
			// again on each call, so later flag changes alter the bypass but not the key set.
			private Map<Long, String> keys = getProjectMap(restricted);
			
			public boolean acceptsId(long id) {
				if (isUnrestricted(restricted)) return true;
				return keys.containsKey(id);
			}

			public boolean acceptsProject(Project2 project) {
				if (isUnrestricted(restricted)) return true;
				return keys.containsKey(project.getId());
			}
		};
	}

	public MenuChecker newGroupFilter(final boolean restricted) {
		return new MenuChecker() {
			// Same pattern as newUserFilter: the keys are fixed at creation and isRestrictedOff is
			// checked on each call.
			private Map<String, String> keys = getUserMap(restricted);
			
			public boolean acceptsKey(String key) {
				if (isRestrictedOff(restricted)) return true;
				return keys.containsKey(key);
			}

			public boolean acceptsUser(Issue2 issue) {
				if (isRestrictedOff(restricted)) return true;
				return keys.containsKey(issue.getKey());
			}
		};
	}

	public Map<Long, String> getProjectMap(boolean restricted) {
		// Only projects from getCurrentUserProjects can appear, so listed ids outside that
		// collection are left out of the result.
		if (isUnrestricted(restricted)) return Collections.EMPTY_MAP;
		String value = getCalendarText(restricted);
		String[] keys = null;
		if (value!=null) keys = value.split(",");
		if (keys==null) return Collections.EMPTY_MAP;
		Map<Long, String> results = new HashMap<Long, String>();
		Collection<Project2> projects = JiraHelper2.getCurrentUserProjects();
		for (Project2 project : projects) {
			Long key = project.getId();
			String name = project.getName();
			for (String item : keys) {
				// An entry matches only when it equals the id's decimal text exactly, with no
				// trimming: with ids "12,7", project 12 matches, but an entry " 7" would not match
				// 7.
				if (item.equals(key+"")) {
					results.put(key, name);
					break;
				}
			}
		}
		return results;
	}

	public Map<Long, String> getNonProjectMap(boolean restricted) {
		// The listed projects are removed from all visible projects; if the all-projects flag
		// makes getProjectMap empty, every visible project is returned.
		if (restricted) return Collections.EMPTY_MAP;
		Map<Long, String> results = new HashMap<Long, String>();
		Collection<Project2> projects = JiraHelper2.getCurrentUserProjects();
		for (Project2 project : projects) {
			results.put(project.getId(), project.getName());
		}
		Map<Long, String> existing = getProjectMap(restricted);
		if (existing!=null) {
			for (Long key : existing.keySet()) {
				results.remove(key);
			}
		}
		return results;
	}

	public String getWorkHoursSpec(boolean restricted) {
		// Restricted mode gives an empty spec; otherwise the stored comma-separated user entries
		// that getUserMap and hasHolidayFor split are returned.
		return restricted ? "" : store.getSpecifyUsers();
	}

	public void setSpecifyUsers(String string) {
		store.setSpecifyUsers(string);
	}

	public boolean hasWorkDays(boolean restricted) {
		// Restricted mode always reports false, which makes getDaysWithFlag return -1.
		return restricted ? false : store.isAutoRefresh();
	}

	public void setAutoRefresh(String string) {
		store.setAutoRefresh(string);
	}

	public String getRefreshInterval() {
		return store.getRefreshInterval();
	}

	public void setRefreshInterval(String string) {
		store.setRefreshInterval(string);
	}

	/**
	 * builds the "GH" holiday calendar from the stored yyyy-MM-dd dates.
	 */
	protected WorkCalendar buildHolidayCalendar() {
		// With the support flag off, the calendar is returned without any secondary ids being set.
		WorkCalendar calendar = new WorkCalendar("GH");
		
			if (isSupportGreenHopper()) {
				Set<Long> holidays = new HashSet<Long>();
				String value = DataStoreFacade.getNonWorkingDays();
				// A null or empty value, or a lone ";", skips parsing, so an empty id array is
				// set.
				if (value!=null && !"".equals(value) && !";".equals(value)) {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					// Only one trailing ';' is removed: "a;b;" becomes "a;b".
					if (value.endsWith(";")) value = value.substring(0, value.lastIndexOf(";"));
					String[] values = value.split(";");
					// One Calendar is reused for every entry; each successful parse replaces its
					// time completely.
					java.util.Calendar c = GregorianCalendar.getInstance();
					for (int i=0;i<values.length;i++) {
						try {
							c.setTime(formatter.parse(values[i]));
						} catch (ParseException e) {
							e.printStackTrace();
							continue;
						}
						// Each date is stored as the millis of that day's start in the default
						// time zone; equal dates collapse in the set.
						holidays.add(c.getTime().getTime());
					}
				}
				// Ids are set after all entries are read; an entry that does not parse is skipped.
				calendar.setSecondaryIds(holidays.toArray(new Long[holidays.size()]));
			}
		return calendar;
	}

	public WorkCalendar getCalendarSettings() {
		String lid = getCurrentCalendar();
		WorkCalendar cal = ProjectCalendar2.getCalendar(lid);
		// The note is read as the id of a second calendar to merge in; a blank note or an id with
		// no calendar leaves it unmerged. getCalendar(lid) must not return null, since getNote is
		// called on it directly.
		String gid = cal.getNote();
		if (gid!=null && gid.trim().length()>0) {
			WorkCalendar gcal = ProjectCalendar2.getCalendar(gid);
			if (gcal!=null) {
				cal = cal.merge(gcal);
			}
		}
		// The enabled check runs on the already merged calendar, and the holiday calendar is
		// merged last.
		if (cal.isEnabled()) {
			cal = cal.merge(buildHolidayCalendar());
		}
		return cal;
	}
	
	public String getWeekendDays() {
		String tf = ProjectCalendar2.getCalendar(getCurrentCalendar()).formatWeekendDays();
		if (tf==null || tf.trim().length()==0) return DEFAULT_WEEKEND_DAYS;
		return tf;
	}

	public int countWeekendDays() {
		String x = getWeekendDays();
		if (x==null || x.length()==0) return 0;
		int i = 1;
		for (int j=0;j<x.length();j++) {
			// Entries are counted as separators (';' or ',') plus one; e.g. "1;2" gives 2, and
			// "[6,0]" gives 2.
			if (x.charAt(j)==';' || x.charAt(j)==',') i++;
		}
		return i;
	}

	public int getDaysWithFlag(boolean restricted) {
	    // -1 marks auto refresh as off or restricted mode as on; otherwise the stored interval
	    // text is parsed by DateUtils.parseIntervalSeconds.
	    if (!hasWorkDays(restricted)) return -1;
	    return DateUtils.parseIntervalSeconds(getRefreshInterval());
	}
	
	public float getTotalHours(boolean restricted) {
		float total = getWorkHours(restricted);
		// Only an exact zero falls back to the platform hours per day; for example, an empty
		// schedule gives 0 and so uses getHoursPerDay.
		if (total==0) total = JiraHelper2.getHoursPerDay();
		return total;
	}
	
	public int getWeekDays(boolean restricted) {
	    if (restricted) return 5;
	    // 7 minus the entry count from countWeekendDays; restricted always gives 5.
	    return 7 - countWeekendDays();
	}

	public int getDaysPerWeekSetting() {
	    try {
	        // Any failure, such as a missing or non-numeric property, prints the trace and gives
	        // 5.
	        return Integer.parseInt(JiraHelper2.getAppProperty("jira.timetracking.days.per.week"));
	    } catch (Exception ex) {
	        ex.printStackTrace();
	        return 5;
	    }
	}
	
	public float getWorkHours(boolean restricted) {
		float total = 0;
		// getSortedHours sorts the calendar's schedule array in place as a side effect of this
		// call.
		String[] items = getSortedHours(restricted);
		if (items != null && items.length!=0) {
			for (int i=0;i<items.length;i++) {
				String[] times = items[i].split("-");
				// Entries that do not split into exactly two parts around '-' add nothing to the
				// total.
				if (times.length==2) {
					total += DateUtils.compareTimes(times[1], times[0]);
				}
			}
		}
		// The summed differences are divided by 60; if compareTimes returns minutes, the default
		// slots give (240 + 240) / 60 = 8 hours.
		return total = total / 60;
	}

	public String[] getSortedHours(boolean restricted) {
		if (restricted) return DEFAULT_WORK_HOURS;
		String[] schedule = ProjectCalendar2.getCalendar(getCurrentCalendar()).getDailySchedule();
		// hours and schedule are the same array, so Arrays.sort reorders the array the calendar
		// returned; a null or empty schedule is passed back unsorted.
		String[] hours = schedule;
		if (hours == null || hours.length == 0) return hours;
		Arrays.sort(hours, new Comparator<String>() {

			// Orders slots by start time, then by end time. Each entry must hold '-' and h:m parts
			// with integer values, or the sort fails with an index or number-format exception.
			public int compare(String o1, String o2) {
				String[] times1 = o1.split("-");
				String[] times2 = o2.split("-");
				int result = compareTime(times1[0], times2[0]);
				if (result==0) {
					result = compareTime(times1[1], times2[1]);
				}
				return result;
			}

			// Numeric compare that returns 1 when v is later than v1, so slots sort ascending:
			// "14:00" against "8:00" gives 1 and puts 8:00 first, where plain string order would
			// not.
			public int compareTime(String v, String v1) {
				String[] start = v.split(":");
				String[] end = v1.split(":");
				int s_hour = Integer.parseInt(start[0]);
				int s_minute = Integer.parseInt(start[1]);
				int e_hour = Integer.parseInt(end[0]);
				int e_minute = Integer.parseInt(end[1]);
				if (e_hour < s_hour) return 1;
				else if (e_hour > s_hour) return -1;
				else if (e_minute < s_minute) return 1;
				else if (e_minute > s_minute) return -1;
				return 0;
			}
			
		});
		return hours;
	}
	
	public void setSavedDays(String string) {
		// Saved days are kept in the store's user-list slot, as one ", "-separated string.
		store.setUserList(string);
	}
	
	public String getSavedDays() {
		return store.getUserList();
	}
	
	public boolean isDayListed(String string) {
		String days = getSavedDays();
		// Only the argument is lower-cased, so stored entries match only if stored in lower case:
		// with "mon, tue", "Tue" becomes "tue" and ", tue, " is found in ", mon, tue, ".
		if (string!=null) string = string.toLowerCase();
		// match whole entries only, so that one entry inside another does not count
		if (days!=null && days.length() > 0) {
			return (LIST_SEPARATOR + days + LIST_SEPARATOR).indexOf(LIST_SEPARATOR + string + LIST_SEPARATOR) > -1;
		}
		return false;
	}
	
	public void trimDays(int days) {
		String newList = "";
		String oldList = getSavedDays();
		if (oldList != null) {
			String[] array = oldList.split(LIST_SEPARATOR);
			// Nothing changes when days is at least the entry count, and days of zero or less
			// saves an empty list. For example, "a, b, c" with days 2 builds "a, b, " and trims
			// the last separator to "a, b".
			if (days < array.length) {
				for (int i = 0; i < days; i++) {
					newList += array[i] + LIST_SEPARATOR;
				}
				if (newList.length() > 0) {
					newList = newList.substring(0, newList.lastIndexOf(LIST_SEPARATOR));
				}
				setSavedDays(newList);
			}
		}
	}
	
	public int countDays() {
		String list = getSavedDays();
		// A null or empty list counts as 0; otherwise the count is the number of ", "-separated
		// entries.
		if (list!=null && list.length()>0) return list.split(LIST_SEPARATOR).length;
		return 0;
	}
	
	//~ Methods ----------------------------------------------------------------

	public static boolean isTimeTrackingEnabled() {
		return JiraHelper2.isOptionEnabled("jira.option.timetracking");
	}
	
	public static boolean isUnassignedAllowed() {
		return JiraHelper2.isOptionEnabled("jira.option.allowunassigned");
	}
	
	public static String getTimeTrackingFormat() {
		try {
			String format = JiraHelper2.getAppProperty("jira.timetracking.format");
			// A null or empty property and any Throwable from the lookup both give "pretty".
			if (format==null || format.length()<=0) return "pretty";
			return format;
		} catch (Throwable ex) {
			if (GanttLog.isDebugEnabled()) {
				GanttLog.debug("It seems that JIRA Time Tracking is not enabled.");
			}
			return "pretty";
		}
	}
	
	public static String getDefaultUnit() {
		String unit = null;
		try {
			unit = JiraHelper2.getAppProperty("jira.timetracking.default.unit");
			// MINUTE or a missing value gives "m", and HOUR, DAY and WEEK map to h, d and w. Any
			// other value falls through to the throw after the try, which the catch does not
			// cover.
			if ("MINUTE".equals(unit)) return "m";
			else if (unit==null) return "m";
			else if ("HOUR".equals(unit)) return "h";
			else if ("DAY".equals(unit)) return "d";
			else if ("WEEK".equals(unit)) return "w";
		} catch (Throwable ex) {
			if (GanttLog.isDebugEnabled()) {
				GanttLog.debug("It seems that JIRA Time Tracking is not enabled.");
			}
			return "m";
		}
		throw new RuntimeException("jira.timetracking.default.unit = "+unit+" i not supported");
	}
	
	public static boolean hasSubtasks(Project2 project) {
		// The && short-circuits, so the project is only read when the sub-task option is on.
		return JiraHelper2.isOptionEnabled("jira.option.allowsubtasks") && project.hasSubTaskTypes();
	}

	public void setShareFilter(String code, String key, String value) {
		// Share filters, users and groups are each stored per code and key pair, and the methods
		// below only pass these through to the store.
		store.setShareFilter(code, key, value);
	}

	public String getShareFilter(String code, String key) {
		return store.getShareFilter(code, key);
	}

	public void removeShareFilter(String code, String key) {
		store.removeShareFilter(code, key);
	}

	public void removeShareUsers(String code, String key) {
		store.removeShareUsers(code, key);
	}

	public void setShareUsers(String code, String key, String value) {
		store.setShareUsers(code, key, value);
	}

	public String getShareUsers(String code, String key) {
		return store.getShareUsers(code, key);
	}

	public void removeShareGroups(String code, String key) {
		store.removeShareGroups(code, key);
	}

	public void setShareGroups(String code, String key, String value) {
		store.setShareGroups(code, key, value);
	}

	public String getShareGroups(String code, String key) {
		return store.getShareGroups(code, key);
	}

	public boolean hasHolidayFor(Issue2 issue, boolean restricted) {
		// Unlike getUserMap, entries are tested with issue.hasField(key) rather than by looking up
		// a holder; a null issue gives false unless filtering is off.
		if (isRestrictedOff(restricted)) return true;
		String value = getWorkHoursSpec(restricted);
		String[] keys = null;
		if (value!=null) keys = value.split(",");
		if (keys!=null && keys.length>0) {
			for (String key : keys) {
				if (issue!=null && issue.hasField(key)) return true;
			}
		}
		return false;
	}
	
	public boolean hasProjectFor(Project2 project, boolean restricted) {
		// Same exact-text id rule as getProjectMap, but for a single project and without limiting
		// it to the current user's projects.
		if (isUnrestricted(restricted)) return true;
		String value = getCalendarText(restricted);
		String[] keys = null;
		if (value!=null) keys = value.split(",");
		if (keys!=null && keys.length>0) {
			for (String key : keys) {
				if (project!=null && (project.getId()+"").equals(key)) return true;
			}
		}
		return false;
	}
	
}
