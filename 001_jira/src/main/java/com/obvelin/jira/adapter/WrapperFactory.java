/*
 * Turns JIRA objects (issues, links, users, groups, components, versions, projects) into the
 * plugin's adapter types, making a new wrapper on every call with a reference back to this
 * factory. One instance is built when the class loads and fetches the JIRA managers once; wrappers
 * reach them through the package-private fields. It also runs JQL counts as a user, resolves the
 * logged-in user, and builds settings storage on a cached ofbiz property set.
 */
package com.obvelin.jira.adapter;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.query.Query;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Adaptable;
import com.obvelin.jira.data.Component;
import com.obvelin.jira.data.Messages;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleException;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.Session;
import com.obvelin.jira.data.Settings;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Task2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Wrap the JIRA project, issue, resource, group and version object.
 * 
 */
public class WrapperFactory {
	/**
	 * Core managers of JIRA
	 */
	IssueManager issueManager;
	/**
	 * Package-private so wrappers in this package, such as IssueWrapper, can call the managers
	 * directly.
	 */
	IssueLinkManager issueLinkManager;
	ProjectManager projectManager;
	PermissionManager permissionManager;

	/**
	 * Shared single instance.
	 */
	private static WrapperFactory INSTANCE = new WrapperFactory();

	/**
	 * Runs once, when the class is loaded, so ComponentAccessor has to be usable by then.
	 */
	private WrapperFactory() {
		this.issueManager = ComponentAccessor.getIssueManager();
		this.issueLinkManager = ComponentAccessor.getIssueLinkManager();
		this.projectManager = ComponentAccessor.getProjectManager();
		this.permissionManager = ComponentAccessor.getPermissionManager();
	}

	public static WrapperFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Counts matches as the User the holder adapts to, and wraps any failure in ScheduleException
	 * so callers handle a single exception type.
	 */
	long searchCount(Query query, Issue2 issueHolder) throws ScheduleException {
		try {
			return JiraHelper2.getSearchProvider().searchCount(query, (User) issueHolder.adapt(User.class));
		} catch (Exception e) {
			throw new ScheduleException(e);
		}
	}

	/**
	 * Wraps a JIRA issue in an IssueWrapper.
	 */
	public ScheduleItem wrapIssue(Object issue) {
		// Each call makes a new wrapper with empty caches; wrappers of the same issue are separate
		// objects that still compare equal.
		return new IssueWrapper((Issue) issue, this);
	}

	/**
	 * Transform List<IssueLink> to List<IssueLinkwrapper> based on its corresponding type.
	 * 
	 * @param links
	 *            issue links
	 */
	public Collection<Session> wrapIssueLinks(Collection<?> links) {
		Collection<Session> result = new ArrayList<Session>();
		// Every element must be an IssueLink or the cast in wrapIssueLink throws; the result keeps
		// the input's iteration order.
		for (Iterator<?> it = links.iterator(); it.hasNext();) {
			result.add(wrapIssueLink(it.next()));
		}
		return result;
	}

	/**
	 * Transform IssueLink to IssueLinkwrapper based on its corresponding type.
	 */
	public Session wrapIssueLink(Object obj) {
		return new IssueLinkAdapter((IssueLink) obj, this);
	}

	/**
	 * Transform a List<Issue> to a List<ScheduleItem>.
	 * 
	 * @param issues
	 *            issues
	 */
	public Collection<ScheduleItem> wrapIssues(Collection<?> issues) {
		Collection<ScheduleItem> issueWrappers = new ArrayList<ScheduleItem>();
		for (Iterator<?> it = issues.iterator(); it.hasNext();) {
			issueWrappers.add(wrapIssue(it.next()));
		}
		return issueWrappers;
	}

	public List<Issue2> wrapUsers(Collection<?> set) {
		List<Issue2> holders = new ArrayList<Issue2>(set.size());
		// Every element must be a User; wrapping goes through the shared instance.
		WrapperFactory core = WrapperFactory.getInstance();
		for (Iterator<?> iterator = set.iterator(); iterator.hasNext();) {
			User user = (User) iterator.next();
			Issue2 holder = core.wrapUser(user);
			holders.add(holder);
		}
		return holders;
	}

	public List<Adaptable> wrapGroups(Collection<?> set) {
		List<Adaptable> holders = new ArrayList<Adaptable>(set.size());
		WrapperFactory core = WrapperFactory.getInstance();
		for (Iterator<?> iterator = set.iterator(); iterator.hasNext();) {
			Group group = (Group) iterator.next();
			Adaptable holder = core.wrapGroup(group);
			holders.add(holder);
		}
		return holders;
	}

	public Component wrapComponent(Object component) {
		return new ProjectComponentWrapper((ProjectComponent) component, this);
	}

	public Task2 wrapVersion(Object version) {
		return new VersionWrapper((Version) version, this);
	}

	/**
	 * Transform Component list to ProjectComponentWrapper list based on its corresponding type.
	 * 
	 * @param components
	 *            Components
	 */
	public Collection<Component> wrapComponents(Collection<?> components) {
		Collection<Component> result = new ArrayList<Component>();
		for (Iterator<?> it = components.iterator(); it.hasNext();) {
			result.add(wrapComponent(it.next()));
		}
		return result;
	}

	public Project2 wrapProject(Object project) {
		return new ProjectAdapter((Project) project, this);
	}

	public Issue2 wrapUser(Object person) {
		return new UserAdapter((User) person, this);
	}

	public Adaptable wrapGroup(Object group) {
		return new GroupAdapter((Group) group, this);
	}

	public Issue2 getCurrentUserWrapper() {
		// Wraps whatever getLoggedInUser returns, which may be null.
		return new UserAdapter(getLoggedInUser(), this);
	}

	/**
	 * Returns null when nobody is logged in or when reading the authentication context throws,
	 * since the exception is swallowed.
	 */
	protected static User getLoggedInUser() {
		User user = null;
		try {
			final JiraAuthenticationContext ctx = JiraHelper2.getAuthenticationContext();
			user = ctx.getLoggedInUser();
		} catch (Exception exc) {
		}
		return user;
	}

	/**
	 * Creates a settings holder backed by a cached ofbiz property set of the given entity.
	 * 
	 * @param type
	 *            entity name
	 * @param id
	 *            entity id
	 */
	public Settings createSettingsHolder(String type, Long id) {
		return new PropertySetStorage(loadPropertySet(type, id));
	}
	
	public Messages createSettingsStore() {
		return new MessagesAdapter();
	}

	private static PropertySet loadPropertySet(String type, Long id) {
		HashMap<String, Object> args = new HashMap<String, Object>();
		// The ofbiz property set is keyed by entity name and entity id, using the "default"
		// delegator.
		args.put("delegator.name", "default");
		args.put("entityName", type);
		args.put("entityId", id);

		PropertySet ofbizSet = PropertySetManager.getInstance("ofbiz", args);

		HashMap<String, Object> cacheArgs = new HashMap<String, Object>();
		cacheArgs.put("PropertySet", ofbizSet);
		// Puts a cached property set in front of the ofbiz one, with bulk loading turned on.
		cacheArgs.put("bulkload", new Boolean(true));

		return PropertySetManager.getInstance("cached", cacheArgs);
	}
}
