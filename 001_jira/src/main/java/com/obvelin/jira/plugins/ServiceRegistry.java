/*
 * Process-wide registry, created eagerly, that hands out shared settings, the task, resource and
 * module models, per-user preference and calendar caches, and lazily built helpers. On a
 * non-clustered node the constructor creates both caches and the license helper, and isReady is
 * true. On a clustered node the caches stay null, so preference and calendar lookups build a new
 * object on each call. In that case the schedule, license and field helpers also come back fresh
 * on each call. loadIfNeeded runs the startup work until one run completes.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.calendar.CalendarInfo;
import com.obvelin.jira.calendar.ProjectCalendar2;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.LicenseUtil;
import com.obvelin.jira.core.GanttFieldSupport.GanttIssueFields;
import com.obvelin.jira.gantt.GanttStateManager;
import com.obvelin.jira.license.License;
import com.obvelin.jira.license.LicenseManager2;
import com.obvelin.jira.model.TaskCloneCache;
import com.obvelin.jira.model.TimedSlots;
import com.obvelin.jira.module.ModuleRegistry;

import java.util.HashMap;
import java.util.Map;

public class ServiceRegistry {
	private static ServiceRegistry instance = new ServiceRegistry();

	/**
	 * Keyed by lowercased name; null only on a clustered node.
	 */
	private Map<String, UserPreferences> projectCache;
	/**
	 * Keyed by the name exactly as given, without lowercasing.
	 */
	private Map<String, CalendarInfo> issueAdapterCache;

	private TimeTrackingSettings settings;
	private UserIssueTimeType manager;
	/**
	 * Set only after bootstrap finishes without throwing, so a failed run is retried on the next
	 * loadIfNeeded.
	 */
	private boolean initialized = false;
	private LicenseManager2 helper;
	private GanttStateManager store;
		private GanttIssueFields sessionHelper;
		
		// model
	private TaskCloneCache taskModel = new TaskCloneCache();
	private TimedSlots resourceModel = new TimedSlots();
	private ModuleRegistry planModel = new ModuleRegistry();

	private ServiceRegistry() {
		if (!JiraHelper2.isClustered()) {
			projectCache = new HashMap<String, UserPreferences>();
			issueAdapterCache = new HashMap<String, CalendarInfo>();
			helper = new LicenseManager2();
		}
	}

	public ModuleRegistry getPlanModel() {
		return planModel;
	}

	public TimedSlots getResourceModel() {
		return resourceModel;
	}

	public TaskCloneCache getTaskModel() {
		return taskModel;
	}

	/**
	 * Drops one user's calendar but clears the whole task model.
	 */
	public void invalidate(String authName) {
		if (issueAdapterCache != null) {
			issueAdapterCache.remove(authName);
		}
		taskModel.clear();
	}

	public CalendarInfo getIssueAdapter(String authName) {
		License l = LicenseUtil.getCurrentLicense();
		boolean isActive = l != null ? l.isValidNow() : false;
		// With a currently valid license every name gets the default calendar, and the cache is
		// bypassed.
		if (isActive) {
			return ProjectCalendar2.defaultCalendar;
		}
		if (issueAdapterCache != null) {
			CalendarInfo m = issueAdapterCache.get(authName);
			if (m == null) {
				m = createIssueAdapter(authName);
				issueAdapterCache.put(authName, m);
			}
			return m;
		}
		return createIssueAdapter(authName);
	}

	private CalendarInfo createIssueAdapter(String authName) {
		// The name "-1" maps to the default calendar without any preference lookup.
		if ("-1".equals(authName)) {
			return ProjectCalendar2.defaultCalendar;
		}
		UserPreferences preferences = getProject(authName);
		WorkCalendar calendar = preferences.getCalendar();
		// When no calendar is stored, a fresh one is built for the preference's user key.
		if (calendar == null) {
			calendar = new WorkCalendar(preferences.getUserKey());
		}
		return new ProjectCalendar2(preferences, calendar);
	}

	public UserPreferences getDefaultProject() {
		return getProject(JiraHelper2.getCurrentUserHolder().getField("-1"));
	}

	public UserPreferences getProject(String authName) {
		if (authName != null) {
			// Lowercasing makes "Alice" and "alice" share one entry; a null name stays a null key.
			authName = authName.toLowerCase();
		}
		UserPreferences m;
		if (projectCache != null) {
			m = projectCache.get(authName);
			if (m == null) {
				m = new UserPreferences(authName);
				projectCache.put(authName, m);
			}
			return m;
		}
		return new UserPreferences(authName);
	}

	public static ServiceRegistry getInstance() {
		return instance;
	}

	public void loadIfNeeded() {
		if (initialized) {
			return;
		}
		bootstrap();
	}

	public synchronized GanttStateManager getStore() {
		if (store == null) {
			store = new GanttStateManager();
		}
		return store;
	}

	private void bootstrap() {
		try {
			StartupTask m = new StartupTask();
			m.run();
			LicenseUtil.adjustIssueCount(helper.getLicense(), getConfig());
			// Reached only when the startup task and the issue-count adjustment both return
			// normally. StartupTask catches its own exceptions, so only the adjustment can block
			// this.
			initialized = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized TimeTrackingSettings getConfig() {
		if (settings == null) {
			settings = new TimeTrackingSettings();
		}
		return settings;
	}

	public synchronized UserIssueTimeType getSchedule() {
		// Not ready means no caches exist: each call gets a new instance and nothing is kept.
		if (!isReady()) {
			return new UserIssueTimeType();
		}
		if (manager == null) {
			manager = new UserIssueTimeType();
		}
		return manager;
	}

	public LicenseManager2 getHelper() {
		if (!isReady()) {
			return new LicenseManager2();
		}
		if (helper == null) {
			helper = new LicenseManager2();
		}
		return helper;
	}

	public GanttIssueFields getSessionHelper() {
		if (!isReady()) {
			return new GanttIssueFields(getHelper());
		}
		if (sessionHelper == null) {
			sessionHelper = new GanttIssueFields(getHelper());
		}
		return sessionHelper;
	}
	
	public boolean isReady() {
		return projectCache != null;
	}
}
