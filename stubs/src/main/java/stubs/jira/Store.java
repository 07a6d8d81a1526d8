// The stand-in's in-memory store: all data of the stand-in for Jira, and the components that serve it.
package stubs.jira;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.event.issue.AbstractIssueEventListener;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.util.ErrorCollection;
import com.opensymphony.workflow.spi.memory.MemoryWorkflowStore;
import com.pyxis.greenhopper.GreenHopper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.ofbiz.core.entity.GenericValue;

/**
 * One store per process (reset() starts a new, empty one). A fresh store holds what a fresh Jira
 * holds: the standard issue types, statuses, priorities and resolutions, the default screens, the
 * sub-task link type, the default application properties and the administrators group. Everything
 * else is seeded, by the add and set methods below (tests) or from JSON by {@link Seed} (the example
 * host).
 */
public final class Store {
	public static final String ADMIN_GROUP = "jira-administrators";

	private static final Store instance = new Store();

	private final List<Object> data = new ArrayList<Object>();
	final Map<String, Users.UserImpl> users = keep(new LinkedHashMap<String, Users.UserImpl>());
	final Map<String, Set<String>> groups = keep(new LinkedHashMap<String, Set<String>>());
	final Map<String, Map<String, String>> preferences = keep(new HashMap<String, Map<String, String>>());
	final Map<Long, Projects.ProjectImpl> projects = keep(new LinkedHashMap<Long, Projects.ProjectImpl>());
	final Map<Long, Projects.VersionImpl> versions = keep(new LinkedHashMap<Long, Projects.VersionImpl>());
	final Map<Long, Projects.ComponentImpl> components = keep(new LinkedHashMap<Long, Projects.ComponentImpl>());
	final Map<String, Constant> issueTypes = keep(new LinkedHashMap<String, Constant>());
	final Map<String, Constant> statuses = keep(new LinkedHashMap<String, Constant>());
	final Map<String, Constant> priorities = keep(new LinkedHashMap<String, Constant>());
	final Map<String, Constant> resolutions = keep(new LinkedHashMap<String, Constant>());
	final Map<Long, IssueImpl> issues = keep(new LinkedHashMap<Long, IssueImpl>());
	final Map<Long, Fields.CustomFieldImpl> customFields = keep(new LinkedHashMap<Long, Fields.CustomFieldImpl>());
	final Map<Long, Fields.Screen> screens = keep(new LinkedHashMap<Long, Fields.Screen>());
	final Map<Long, Issues.LinkTypeImpl> linkTypes = keep(new LinkedHashMap<Long, Issues.LinkTypeImpl>());
	final List<Issues.LinkImpl> links = keep(new ArrayList<Issues.LinkImpl>());
	final List<Issues.WorklogImpl> worklogs = keep(new ArrayList<Issues.WorklogImpl>());
	final Map<String, List<GenericValue>> rows = keep(new HashMap<String, List<GenericValue>>());
	/** The issue index's document number of each issue, as last built. */
	final Map<Long, Integer> documents = keep(new HashMap<Long, Integer>());
	final Map<Long, SearchRequest> filters = keep(new LinkedHashMap<Long, SearchRequest>());
	final Map<String, String> properties = keep(new HashMap<String, String>());
	final Set<String> features = keep(new HashSet<String>());
	final Map<String, Object> jiraLicense = keep(new HashMap<String, Object>());
	final Map<String, HashMap> propertySets = keep(new HashMap<String, HashMap>());
	final Map<String, Host.PluginImpl> plugins = keep(new LinkedHashMap<String, Host.PluginImpl>());
	final Map<Long, Sprint> sprints = keep(new LinkedHashMap<Long, Sprint>());
	final Set<Long> agileProjects = keep(new HashSet<Long>());
	final Map<String, Date> agileVersionDates = keep(new HashMap<String, Date>());
	final List<AbstractIssueEventListener> listeners = keep(new ArrayList<AbstractIssueEventListener>());
	final List<Object> pluginListeners = keep(new ArrayList<Object>());
	final List<Object> licenseListeners = keep(new ArrayList<Object>());
	final ThreadLocal<User> loggedInUser = new ThreadLocal<User>();
	String serverId;
	private long nextId;

	private final Map<Class<?>, Object> registry = new HashMap<Class<?>, Object>();
	private final Entities entities = new Entities(this);
	private final Issues issueComponent = new Issues(this);
	private final Workflows workflows = new Workflows(this);

	private Store() {
		for (Object component : new Object[] { new Users(this), new Projects(this), issueComponent, new Searches(this),
				new Fields(this), workflows, new Host(this), new Upm(this), entities }) {
			for (Class<?> type : component.getClass().getInterfaces()) {
				registry.put(type, component);
			}
		}
		registry.put(GreenHopper.class, new GreenHopper());
		registry.put(RankService.class, new RankService());
		fresh();
	}

	private <T> T keep(T collection) {
		data.add(collection);
		return collection;
	}

	/** Fills the empty store with what a fresh Jira holds. */
	private void fresh() {
		nextId = 10000;
		String[][] types = { { "1", "Bug" }, { "2", "New Feature" }, { "3", "Task" }, { "4", "Improvement" } };
		for (String[] t : types) {
			addIssueType(t[0], t[1], false);
		}
		addIssueType("5", "Sub-task", true);
		String[][] standard = { { "1", "Open" }, { "3", "In Progress" }, { "4", "Reopened" }, { "5", "Resolved" },
				{ "6", "Closed" } };
		for (String[] s : standard) {
			addStatus(s[0], s[1]);
		}
		String[] prios = { "Blocker", "Critical", "Major", "Minor", "Trivial" };
		for (int i = 0; i < prios.length; i++) {
			addPriority(String.valueOf(i + 1), prios[i]);
		}
		String[] resols = { "Fixed", "Won't Fix", "Duplicate", "Incomplete", "Cannot Reproduce" };
		for (int i = 0; i < resols.length; i++) {
			addResolution(String.valueOf(i + 1), resols[i]);
		}
		screens.put(1L, new Fields.Screen(1L, "Default Screen", "summary", "issuetype", "priority", "duedate",
				"components", "fixVersions", "assignee", "reporter", "description", "timetracking", "labels"));
		screens.put(3L, new Fields.Screen(3L, "Resolve Issue Screen", "resolution", "fixVersions", "assignee"));
		long subTaskLinkType = nextId();
		linkTypes.put(subTaskLinkType, new Issues.LinkTypeImpl(subTaskLinkType, "jira_subtask_link",
				"jira_subtask_outward", "jira_subtask_inward", "jira_subtask"));
		groups.put(ADMIN_GROUP, new TreeSet<String>());
		setProperty("jira.baseurl", "http://127.0.0.1:8080");
		setProperty("jira.title", "Jira");
		setProperty("jira.version", "6.4.14");
		setProperty("jira.build.number", "64029");
		setProperty("jira.i18n.default.locale", "en_US");
		setProperty("jira.timetracking.hours.per.day", "8");
		setProperty("jira.timetracking.days.per.week", "5");
		setProperty("jira.timetracking.default.unit", "MINUTE");
		setProperty("jira.timetracking.format", "pretty");
		setProperty("jira.option.timetracking", "true");
		setProperty("jira.option.allowunassigned", "true");
		setProperty("jira.option.allowsubtasks", "true");
	}

	public static Store get() {
		return instance;
	}

	/**
	 * Drops every stored value, listener and logged-in user and starts again from a fresh store.
	 * The components stay the same objects, so what the plugin keeps of them goes on working.
	 */
	public static void reset() {
		MemoryWorkflowStore.reset();
		for (Object collection : instance.data) {
			if (collection instanceof Map) {
				((Map<?, ?>) collection).clear();
			} else {
				((Collection<?>) collection).clear();
			}
		}
		instance.loggedInUser.remove();
		instance.serverId = null;
		instance.fresh();
	}

	public <T> T component(Class<T> type) {
		return type.cast(registry.get(type));
	}

	long nextId() {
		return nextId++;
	}

	public Entities entities() {
		return entities;
	}

	Issues issueComponent() {
		return issueComponent;
	}

	Workflows workflows() {
		return workflows;
	}

	/** Moves the issue along the workflow action (WorkflowTransitionUtil's progress). */
	public ErrorCollection transition(MutableIssue issue, int actionId, Map params, User user) {
		return workflows.transition((IssueImpl) issue, actionId, params, user);
	}

	// ---- seeding ----

	/** Adds a user; one of the groups may be ADMIN_GROUP, which makes the user a Jira administrator. */
	public User addUser(String name, String displayName, String email, String... groupNames) {
		Users.UserImpl user = new Users.UserImpl(name, displayName, email);
		users.put(name, user);
		for (String group : groupNames) {
			addGroup(group).add(name);
		}
		return user;
	}

	public Set<String> addGroup(String name) {
		Set<String> members = groups.get(name);
		if (members == null) {
			members = new TreeSet<String>();
			groups.put(name, members);
		}
		return members;
	}

	public void setPreference(String userName, String key, String value) {
		Map<String, String> prefs = preferences.get(userName);
		if (prefs == null) {
			prefs = new HashMap<String, String>();
			preferences.put(userName, prefs);
		}
		prefs.put(key, value);
	}

	public Projects.ProjectImpl addProject(String key, String name, String leadName, Long avatarId, String avatarFile) {
		Projects.ProjectImpl project = new Projects.ProjectImpl(nextId(), key, name, leadName, avatarId, avatarFile);
		projects.put(project.getId(), project);
		return project;
	}

	public Projects.VersionImpl addVersion(Long projectId, String name, String description, Date startDate,
			Date releaseDate, boolean released, boolean archived) {
		Projects.VersionImpl version = new Projects.VersionImpl(nextId(), projectId, name, description, startDate,
				releaseDate, released, archived);
		versions.put(version.getId(), version);
		return version;
	}

	public Projects.ComponentImpl addComponent(Long projectId, String name, String description, String lead) {
		Projects.ComponentImpl component = new Projects.ComponentImpl(nextId(), projectId, name, description, lead);
		components.put(component.getId(), component);
		return component;
	}

	public void addIssueType(String id, String name, boolean subTask) {
		issueTypes.put(id, new Constant("IssueType", id, name, "/images/icons/issuetypes/" + id + ".png", subTask));
	}

	public void addStatus(String id, String name) {
		statuses.put(id, new Constant("Status", id, name, "/images/icons/statuses/" + id + ".png", false));
	}

	public void addPriority(String id, String name) {
		priorities.put(id, new Constant("Priority", id, name, "/images/icons/priorities/" + id + ".png", false));
	}

	public void addResolution(String id, String name) {
		resolutions.put(id, new Constant("Resolution", id, name, null, false));
	}

	public Fields.CustomFieldImpl addCustomField(String name, String typeKey) {
		Fields.CustomFieldImpl field = new Fields.CustomFieldImpl(nextId(), name, Fields.type(typeKey));
		customFields.put(field.getIdAsLong(), field);
		return field;
	}

	/**
	 * Stores a new issue as it is given (status, dates, estimates, parent, values), with no event:
	 * the issue gets an id, a key from its project when it has none, and a workflow entry at the step
	 * of its status.
	 */
	public IssueImpl addIssue(IssueImpl issue) {
		return issueComponent.store(issue, false);
	}

	public void addLinkType(String name, String outward, String inward) {
		long id = nextId();
		linkTypes.put(id, new Issues.LinkTypeImpl(id, name, outward, inward, null));
	}

	public void addLink(Long sourceId, Long destinationId, Long linkTypeId) {
		links.add(new Issues.LinkImpl(nextId(), sourceId, destinationId, linkTypeId));
	}

	public void addWorklog(Long issueId, String author, String comment, Date startDate, long timeSpent) {
		worklogs.add(new Issues.WorklogImpl(nextId(), issueId, author, comment, startDate, timeSpent));
	}

	/** Adds a saved filter; shares name whom it is shared with (empty: private to its owner). */
	public SearchRequest addFilter(String name, String owner, String jql, String... shares) {
		long id = nextId();
		SearchRequest filter = new SearchRequest(Jql.parse(jql), owner, name, id,
				new SharedEntity.SharePermissions(Arrays.asList(shares)));
		filters.put(id, filter);
		return filter;
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	public void enableFeature(String featureKey) {
		features.add(featureKey);
	}

	/** Sets the Jira licence detail of the given LicenseDetails getter name, e.g. "organisation", "evaluation". */
	public void setJiraLicense(String detail, Object value) {
		jiraLicense.put(detail, value);
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	/**
	 * Installs and enables a plugin, as the host does from its descriptor: licensing tells whether
	 * UPM manages its licence (the descriptor's atlassian-licensing-enabled), i18n gives the
	 * locations of its i18n bundles (the descriptor's i18n resources).
	 */
	public void addPlugin(String key, String version, ClassLoader classLoader, boolean licensing, String... i18n) {
		plugins.put(key, new Host.PluginImpl(key, version, classLoader, licensing, Arrays.asList(i18n)));
	}

	/** Adds a sprint of the agile add-on (dates may be null). */
	public Sprint addSprint(String name, Sprint.State state, Date startDate, Date endDate, Date completeDate) {
		Sprint sprint = new Sprint(nextId(), name, state, dateTime(startDate), dateTime(endDate), dateTime(completeDate));
		sprints.put(sprint.getId(), sprint);
		return sprint;
	}

	private static org.joda.time.DateTime dateTime(Date date) {
		return date == null ? null : new org.joda.time.DateTime(date.getTime());
	}

	/** Grants the agile add-on on the project. */
	public void addAgileProject(Long projectId) {
		agileProjects.add(projectId);
	}

	/** Registers an issue listener: every issue event the stand-in dispatches reaches it. */
	public void addListener(AbstractIssueEventListener listener) {
		listeners.add(listener);
	}

	// ---- lookups shared by the components ----

	public Users.UserImpl user(String name) {
		return name == null ? null : users.get(name);
	}

	boolean isAdmin(User user) {
		return user != null && groups.get(ADMIN_GROUP).contains(user.getName());
	}

	public Locale localeOf(User user) {
		Map<String, String> prefs = user == null ? null : preferences.get(user.getName());
		String locale = prefs == null ? null : prefs.get("jira.user.locale");
		return Users.toLocale(locale != null ? locale : properties.get("jira.i18n.default.locale"));
	}

	/** The sprint of the given id or name; null if there is none. */
	public Sprint sprint(String idOrName) {
		for (Sprint sprint : sprints.values()) {
			if (sprint.toString().equals(idOrName) || sprint.getName().equals(idOrName)) {
				return sprint;
			}
		}
		return null;
	}

	public boolean isAgileProject(Long projectId) {
		return agileProjects.contains(projectId);
	}

	/** The add-on's own start (or end) date of the version; null until set. */
	public Date agileVersionDate(Long versionId, boolean start) {
		return agileVersionDates.get((start ? "start:" : "end:") + versionId);
	}

	public void setAgileVersionDate(Long versionId, boolean start, Date date) {
		agileVersionDates.put((start ? "start:" : "end:") + versionId, date);
	}

	/** The i18n bundles of the installed plugins: each bundle's base name with its plugin's class loader. */
	public Map<String, ClassLoader> i18nBundles() {
		Map<String, ClassLoader> bundles = new LinkedHashMap<String, ClassLoader>();
		for (Host.PluginImpl plugin : plugins.values()) {
			for (String location : plugin.i18n) {
				bundles.put(location.replace('/', '.'), plugin.getClassLoader());
			}
		}
		return bundles;
	}

	/** The listeners registered with UPM for licence events. */
	public List<Object> licenseListeners() {
		return licenseListeners;
	}

	/** The ids of the stored issues, in the order they were stored. */
	public List<Long> issueIds() {
		return new ArrayList<Long>(issues.keySet());
	}

	IssueImpl issue(Long id) {
		return id == null ? null : issues.get(id);
	}

	HashMap propertySet(String key) {
		HashMap values = propertySets.get(key);
		if (values == null) {
			values = new HashMap();
			propertySets.put(key, values);
		}
		return values;
	}
}
