/*
 * Gathers licence, user and settings state once in the constructor, then renders it with
 * buildSystemJson into one JSON document. The constructor fixes the flags (activated, valid,
 * userInList, free, maintainExpire, remainDays) and the loading window. buildSystemJson then reads
 * those flags alongside live lookups from ServiceRegistry, JiraHelper2 and the encoder. Only
 * moduleId, cts, cacheEnabled and an optional settingMode are always written; every other section
 * needs both activated and valid. The getters return the constructor's results unchanged.
 */
package com.obvelin.jira.core;

import com.obvelin.jira.calendar.ProjectCalendar2;
import com.obvelin.jira.data.Allocation;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.license.License;
import com.obvelin.jira.model.TimedSlots;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.CalendarJsonUtil;
import com.obvelin.jira.plugins.GanttLog;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TaskEncoder;
import com.obvelin.jira.plugins.TimeTrackingSettings;
import com.obvelin.jira.plugins.UserPreferences;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

import net.sf.json.JSONObject;

public class SystemConfigBuilder {
	/**
	 * Stays false when there is no licence, and buildSystemJson writes most sections only when
	 * this flag and activated are both true.
	 */
	private boolean valid = false;
	private boolean maintainExpire = false;
	private boolean activated = false;
	private boolean userInList = false;
	/**
	 * Starts true and is recomputed from the licence only when a licence exists and the current
	 * user is present and not a subtask; in every other case it stays true.
	 */
	private boolean free = true;
	/**
	 * -1 means no countdown; only an evaluation licence replaces it with its remaining days.
	 */
	private int remainDays = -1;
	private boolean admin;
	private UserPreferences preference;
	private Issue2 current;
	private TimeTrackingSettings settings;
	private Calendar startLoadingDate;
	private Calendar endLoadingDate;
	private License license;
	private ModuleBase context;

	public SystemConfigBuilder(ModuleBase context) {
		super();
		this.context = context;
		activated = ServiceRegistry.getInstance().getConfig().isAccessAllowed();
		this.admin = JiraHelper2.isCurrentUserActive();
		current = JiraHelper2.getCurrentUserHolder();
		settings = ServiceRegistry.getInstance().getConfig();
		license = context.getSessionView().getLicense();
		// Everything in this block depends on the licence; with no licence, valid, userInList and
		// maintainExpire keep their false defaults.
		if (license != null) {
			valid = license.isFullyValid();
			this.userInList = LicenseUtil.isAllowedForCurrent(license);
			TimedSlots resourceModel = ServiceRegistry.getInstance().getResourceModel();
			// Expired slots are released before the acquire attempt below, so any slot freed here
			// can be taken by the current user.
			resourceModel.releaseExpired();

			// A user not named by the licence gets in only under a floating licence, by taking a
			// slot from the resource model; tryAcquire's result becomes userInList.
			if (!this.userInList && license.isFloatingLicense()) {
				userInList = resourceModel.tryAcquire(current.getField(""));
			}
			maintainExpire = LicenseUtil.isExpiredFor(license);
			if (current != null && !current.isSubtask()) {
				free = license.isValidNow();
				if (free && license.isNotEvaluation()) {
					GanttLog.debug("Free: current user = " + JiraHelper2.getCurrentUserKey() + ", licensed users = " + settings.getSavedDays() + ", max = " + license.getMaxUsers() + ", actives = " + license.getTotalUserCount() + ", maintainExpire = " + maintainExpire);
				}
			}
		}
		// For example, an evaluation licence with 12 days left gives 12, while a missing or
		// non-evaluation licence gives -1.
		remainDays = license != null && license.isEvaluation() ? license.getDaysRemaining() : -1;

		preference = context.getDefaultModule();
		GanttSettings setting = context.getSettings();
		// With the fullAutoPreset view, both loading dates stay null and buildSystemJson leaves
		// them out of the ganttchart section.
		if (!"fullAutoPreset".equals(setting.getPresetView())) {
			startLoadingDate = setting.getLoadStartDate();
			// The start date is moved to a Monday before it is kept, so the loading window begins
			// on a week boundary.
			DateUtils.moveToMonday(startLoadingDate);
			endLoadingDate = setting.getLoadEndDate();
		}
	}

	public String buildSystemJson(TaskEncoder encoder, Collection<Allocation> sprints, boolean baseline, String contextData) {
		// Resources, projects and issue types are looked up up front, before the validity check
		// below, even when the gated sections end up unwritten.
		Collection<Issue2> users = encoder.getResources(true);
		Collection<Project2> projects = encoder.getLinks();
		String issueTypes = JiraHelper2.getIssueTypesJsonForProjects(projects.toArray(new Project2[projects.size()]));

		if (GanttLog.isDebugEnabled()) {
			GanttLog.debugTask("System createSystem.", context);
		}

		JSONObject jsonSystem = new JSONObject();
		jsonSystem.put("moduleId", context.getId());
		jsonSystem.put("cts", settings.getConfigTimestamp());

		if (context.getSettings().isSettingMode()) {
			jsonSystem.put("settingMode", true);
		}

		jsonSystem.put("cacheEnabled", ServiceRegistry.getInstance().getDefaultProject().isCacheEnabled());

		// valid can be true only when a licence was found, so the license calls inside this block
		// always run on a non-null licence.
		if (activated && valid) {
			JSONObject jsonTimeTracking = new JSONObject();
			jsonTimeTracking.put("unassignAllowed", TimeTrackingSettings.isUnassignedAllowed());
			jsonTimeTracking.put("timeFormat", TimeTrackingSettings.getTimeTrackingFormat());
			jsonTimeTracking.put("timeUnit", TimeTrackingSettings.getDefaultUnit());
			jsonTimeTracking.put("hoursPerDay", ServiceRegistry.getInstance().getConfig().getTotalHours(free));

			// agile is written only when agile support is configured and the schedule service
			// reports itself enabled.
			if (ServiceRegistry.getInstance().getConfig().isSupportGreenHopper() && DataStoreFacade.isEnabled()) {
				jsonTimeTracking.put("agile", true);
			}

			jsonSystem.put("jira", jsonTimeTracking);

			JSONObject jsonPlugins = new JSONObject();
			jsonPlugins.put("activated", activated);
			if (license.isNotEvaluation()) {
				jsonPlugins.put("commercial", true);
			}
			jsonPlugins.put("valid", valid);
			jsonPlugins.put("remainDays", remainDays);
			jsonPlugins.put("maintainExpire", maintainExpire);
			// The provider value depends solely on isUpgradeAllowed.
			if (license.isUpgradeAllowed()) {
				jsonPlugins.put("provider", "atlassian");
			} else {
				jsonPlugins.put("provider", "obvelin");
			}

			jsonSystem.put("plugins", jsonPlugins);

			JSONObject jsonUser = new JSONObject();
			if (userInList) {
				jsonUser.put("isUserInList", true);
			}
			if (free) {
				jsonUser.put("isFree", true);
			}
			if (JiraHelper2.isCurrentUserActive()) {
				jsonUser.put("isAdmin", true);
			}
			if (current != null) {
				jsonUser.put("current", current.getKey());
			}

			if (GanttLog.isDebugEnabled()) {
				GanttLog.debugTask("System user.preference.", context);
			}
			jsonUser.put("preference", preference.exportSettings(context));

			if (GanttLog.isDebugEnabled()) {
				if (users != null) {
					GanttLog.debugTask("System user.calendars = " + users.size(), context);
				}
			}
			jsonUser.put("calendars", ProjectCalendar2.collectCalendars(context, users));
			jsonUser.put("system_calendar", buildCalendarsJson());
			// Named users are listed only for fixed, limited licences, and only when the list is
			// non-empty; floating or unlimited licences leave userList out.
			if (!license.isFloatingLicense() && !license.isUnlimitedUsers()) {
				String[] userList = license.getUserNames();
				if (userList != null && userList.length > 0) {
					jsonUser.put("userList", userList);
				}
			}

			jsonUser.put("scheduleUser", GanttJson.usersToJson(users));

			jsonUser.put("jiraGroups", GanttJson.taskTypesToJson());

			jsonSystem.put("user", jsonUser);

			JSONObject serverTimeZone = new JSONObject();
			serverTimeZone.put("name", TimeZone.getDefault().getID());
			// getRawOffset is in milliseconds and ignores daylight saving, so a zone whose
			// standard offset is UTC+1 gives 3600000 even while summer time applies.
			serverTimeZone.put("offset", TimeZone.getDefault().getRawOffset());
			jsonSystem.put("serverTimeZone", serverTimeZone);

			JSONObject jsonGanttchart = new JSONObject();
			if (startLoadingDate != null) {
				jsonGanttchart.put("startLoadingDate", startLoadingDate.getTimeInMillis());
			}
			if (endLoadingDate != null) {
				jsonGanttchart.put("endLoadingDate", endLoadingDate.getTimeInMillis());
			}
			jsonGanttchart.put("baselineMode", baseline);
			jsonSystem.put("ganttchart", jsonGanttchart);

			JSONObject jsonContext = new JSONObject();
			// Only the current context name is escaped here; the setting and share lists come
			// already built from GanttJson.
			jsonContext.put("currentName", GanttJson.escapeHtml(context.getConfiguration().currentContext(context)));
			jsonContext.put("setting", GanttJson.contextNamesJson(context));
			jsonContext.put("shareContexts", GanttJson.filterStatesJson(context, current));
			jsonContext.put("filters", buildFilterList(context));
			jsonSystem.put("context", jsonContext);

			if (GanttLog.isDebugEnabled()) {
				GanttLog.debugTask("System sub task.", context);
			}
			JSONObject jsonSubTask = new JSONObject();
			jsonSubTask.put("JIRARule", settings.isSubTasksEnabled());
			jsonSubTask.put("hasCustomLink", settings.hasCustomChildLink());
			jsonSystem.put("subtask", jsonSubTask);

			if (GanttLog.isDebugEnabled()) {
				GanttLog.debugTask("System projects.", context);
			}

			jsonSystem.put("projects", context.buildFilter(projects, encoder));
			jsonSystem.put("issueTypes", issueTypes);

			if (GanttLog.isDebugEnabled()) {
				GanttLog.debugTask("System status.", context);
			}
			jsonSystem.put("statuses", JiraHelper2.getStatusesJson());
			// The licence JSON is passed through LicenseUtil.buildSignedLicenseJson before it is
			// sent as scriptInfo.
			jsonSystem.put("scriptInfo", LicenseUtil.buildSignedLicenseJson(license.toJson()));
			jsonSystem.put("globalDateFormat", settings.getDateFormat());

			if (GanttLog.isDebugEnabled()) {
				GanttLog.debugTask("System priorities = " + JiraHelper2.getPriorities().size(), context);
			}
			jsonSystem.put("priorities", JiraHelper2.getPrioritiesJson());
			Collection<?> resolutions = JiraHelper2.getResolutions();
			if (GanttLog.isDebugEnabled()) {
				if (resolutions != null) {
					GanttLog.debugTask("System resolutions = " + resolutions.size(), context);
				}
			}
			jsonSystem.put("resolutions", JiraHelper2.getResolutionsJson());
			jsonSystem.put("moduleContextData", contextData);

			if (GanttLog.isDebugEnabled()) {
				if (sprints != null) {
					GanttLog.debugTask("System sprints = " + sprints.size(), context);
				}
			}
			// sprints may be null; it is size-checked only for logging and is passed unchanged to
			// formatAllocations.
			jsonSystem.put("sprints", DataStoreFacade.formatAllocations(context, sprints));

			if (GanttLog.isDebugEnabled()) {
				GanttLog.debugTask("System workflows ", context);
			}
			jsonSystem.put("workflows", JiraHelper2.getWorkflowsJson(projects));
			if (GanttLog.isDebugEnabled()) {
				GanttLog.debugTask("System selectedCustomFields ", context);
			}
			jsonSystem.put("selectedCustomFields", ServiceRegistry.getInstance().getSessionHelper().getFieldsJson(context));
		}

		if (GanttLog.isDebugEnabled()) {
			GanttLog.debugTask("System toString ", context);
		}
		return jsonSystem.toString();
	}

	/**
	 * Builds an object keyed by calendar id, each value holding the loaded calendar's JSON. The
	 * calendar matching the current id, or "default" when no current id is set, gets isDefault set
	 * to true.
	 */
	private static JSONObject buildCalendarsJson() {
		TimeTrackingSettings cfg = ServiceRegistry.getInstance().getConfig();
		String currentId = ProjectCalendar2.getCurrentId();
		if (currentId == null) {
			currentId = "default";
		}
		List<JSONObject> names = CalendarJsonUtil.getCalendars(cfg);
		JSONObject json = new JSONObject();
		for (JSONObject item : names) {
			try {
				String key = item.getString("id");
				JSONObject cal = CalendarJsonUtil.toJsonObject(ProjectCalendar2.loadCalendar(key, false));
				if (currentId.equals(key)) {
					cal.put("isDefault", true);
				}
				json.put(key, cal);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * Wraps the current user's filter JSON array string under the key list and returns the whole
	 * object as a string.
	 */
	private static String buildFilterList(ModuleBase context) {
		JSONObject json = new JSONObject();
		json.put("list", SearchFilters.getCurrentUserFiltersJson());
		return json.toString();
	}

	/**
	 * @return if it is valid
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * @return the maintainExpire
	 */
	public boolean getMaintainExpire() {
		return maintainExpire;
	}

	/**
	 * @return the activated
	 */
	public boolean getActivated() {
		return activated;
	}

	/**
	 * @return the userInList
	 */
	public boolean getUserInList() {
		return userInList;
	}

	/**
	 * @return the free
	 */
	public boolean getFree() {
		return free;
	}

	/**
	 * @return the remainDays
	 */
	public int getRemainDays() {
		// -1 unless the licence is an evaluation licence, in which case it holds the days
		// remaining.
		return remainDays;
	}

	/**
	 * @return the admin
	 */
	public boolean getAdmin() {
		return admin;
	}

	/**
	 * @return the current
	 */
	public Issue2 getCurrent() {
		return current;
	}

	/**
	 * @return the startLoadingDate
	 */
	public Calendar getStartLoadingDate() {
		return startLoadingDate;
	}

	/**
	 * @return the endLoadingDate
	 */
	public Calendar getEndLoadingDate() {
		return endLoadingDate;
	}

}
